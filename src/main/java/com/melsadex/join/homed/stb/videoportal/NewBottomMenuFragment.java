/*
 * Draws the bottom overlay of the video portal: a progress bar with a frame-preview box, a main
 * grid of the current combined list, and a bottom grid of subject items. onResume calls
 * updateDisplay, which reads the holder's dataProvider. From it, updateDisplay works out the time
 * span for a channel or a VOD item, lays out the content, and rebuilds both adapters. A
 * main-looper handler refreshes progress every 500 ms, and hides the preview three seconds after
 * the last seek key. Seek keys reach the preview box's key listener: key-down moves position and
 * key-up seeks the surface. The fragment shares duration, position, elapsed, start, end and
 * isDragSeek across all of these steps.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.drawable.SuperProgressDrawable;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SeekImageWorker;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.view.CustomTextView;
import com.melsadex.join.homed.stb.view.LiveSeekBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.vod.video.CommUtil;
import com.melsadex.join.ui.ext.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NewBottomMenuFragment extends BaseFragment<VideoPortalActivity> implements
		DataProviderFragment.IDataProviderCallback {
	String TAG = getClass().getSimpleName();
	private TextView columnTitle;
	public LiveSeekBar watch_progress;
	/**
	 * Length of the shown span in ms. For VOD it is the surface duration, or mediaItem.duration *
	 * 1000 when the surface reports -1. For a channel it is end - start of the present EPG event.
	 * A value of 0 or less makes the key listener swallow every seek key.
	 */
	protected long duration;
	/**
	 * Seek target in ms. For VOD it is an offset into the file; for a channel it is a wall-clock
	 * time taken from System.currentTimeMillis(). Seek keys move it while isDragSeek is set, and
	 * key-up passes it to videoSurface.seekTo.
	 */
	protected long position;
	private LinearLayout play_time_image_layout;
	private ImageView play_time_image;
	private TextView play_time_text;
	SelectorRelativeLayout mRoot;
	private SeekImageWorker mSeekWorker;
	private WeightGridLayout grid;
	public SuperProgressDrawable superProgressDrawable;
	private String IframeUrl;
	/**
	 * Margin kept before the VOD end when clamping a forward seek: position stops at duration -
	 * TIME_DELTA, which is the full duration while this is 0.
	 */
	private static final int TIME_DELTA  = 0;
	protected static final double SEEK_SPEED_X = 1.0;

	/**
	 * Formats the date folder of a preview-image URL, e.g. the time of 1 January gives "yyyyMMdd"
	 * digits; shared by every instance because it is static.
	 */
	public static SimpleDateFormat FDT = new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
	/**
	 * Last position read from the surface by the refresh loop or set after a seek. Zero means "no
	 * reading yet", so getCurrentPosition only adopts it when it is non-zero.
	 */
	protected long elapsed;
	/**
	 * Start of the span in ms. It is the EPG event start for channels and 0 for VOD, and it is the
	 * origin from which updateProgress measures progress.
	 */
	private long start;
	/**
	 * End of the span in ms. It is the EPG event end for channels and equals duration for VOD; the
	 * progress bar divides by end - start.
	 */
	private long end;
	private TextView end_time;
	/**
	 * Given GMT in onCreateView, so a VOD offset prints as an elapsed time rather than a local
	 * clock time: 3,725,000 ms formats as 01:02:05.
	 */
	public SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
	private static final int MSG_REFRESH_SELF = 100;
	private static final int MSG_FOCUS = 101;
	private MenuAdapter menuAdapter;
	/**
	 * Local copy of mediaItem.my_praise_record. The praise and tread menu cases read it to pick
	 * the next state; onPause sets it to -1.
	 */
	private int myPraiseRecord;
	/**
	 * Runs on the main looper, so both messages may touch views directly.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SELF:
				// A VOD item whose elapsed time reached its duration stops the loop, hides the
				// preview and reports completion in seconds. For example, duration 600,000 with
				// elapsed 600,000 notifies 600.
				if (!isPlayingChannel(mediaItem) && duration > 0 && elapsed >= duration) {
					handler.removeMessages(MSG_REFRESH_SELF);
					play_time_image_layout.setVisibility(View.INVISIBLE);
					getHolder().notifyOnCompletion(duration/1000);
					return;
				}
				// The surface is read only for VOD or shift playback, never while dragging (that
				// would overwrite the seek target) and never in play state 2.
				if ((!isPlayingChannel(mediaItem)||isShiftMode())&&!isDragSeek && getHolder().getPlayState() != 2) {
					elapsed = getHolder().videoSurface.getCurrentPosition();
				}
				Log.d(TAG, "MSG_REFRESH_SELF elapsed = " + elapsed+" ,getHolder().videoSurface.isPlaying():"+getHolder().videoSurface.isPlaying());
				updateProgress();
				// The loop re-arms itself every 500 ms for as long as the play state is not 0;
				// only removeMessages or state 0 ends it.
				if (getHolder().getPlayState() != 0) {
					handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
				}
				
				break;
			// Posted 3 s after the last seek key by resetMessage. It hides the preview and, if the
			// preview held focus, restores the idle progress colour and hands focus back to a grid
			// chosen by the tree type.
			case MSG_FOCUS:
				LogHelper.i(TAG + " MSG_FOCUS");
				boolean hasFocus = play_time_image_layout.hasFocus();
				play_time_image_layout.setVisibility(View.INVISIBLE);
				if (hasFocus) {
					watch_progress.setProgressText((int) (progress * 100) + "%",
							Color.parseColor("#74f119"));

					// Tree type 4 keeps focus on the grid child that already holds it, falling
					// back to the grid itself; tree type 1 sends focus to the bottom grid.
					if (getHolder().dataProvider.activeTreeItem != null
							&& getHolder().dataProvider.activeTreeItem.type == 4) {
						View view = grid.findFocus();
						if (view != null) {
							view.requestFocus();
						} else {
							grid.requestFocus();
						}
					} else if (getHolder().dataProvider.activeTreeItem != null
							&& getHolder().dataProvider.activeTreeItem.type == 1) {
						bottom_grid.requestFocus();
					}
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Snapshot of dataProvider.activeMediaItem, taken in updateDisplay. onResume compares it with
	 * the provider's current item to see whether the media changed while the menu was hidden.
	 */
	BaseMediaItem mediaItem;
	private TextView current_event;
	/**
	 * The fragment's data string. "showSeries" and "focusInSeek" pick special branches in
	 * updateDisplay, and onKeyDown checks it on BACK. onPause clears it.
	 */
	String value;
	private WeightGridLayout bottom_grid;
	/**
	 * Last item that took focus in the bottom grid; BottomTreeAdapter.onFocusChange writes it.
	 */
	BaseItem currBottomBaseTreeItem;
	LinearLayout series_content;
	/**
	 * True from the first seek key-down until key-up. While it is set, getCurrentPosition returns
	 * position and the refresh loop leaves elapsed alone.
	 */
	private boolean isDragSeek;
	/**
	 * Multiplier in the VOD seek step speed / 200 * duration; startSeek resets it to 1.
	 */
	protected double speed = 1.0;
	/**
	 * Last item focused in the main grid; onKeyDown logs it and onPause clears it.
	 */
	BaseItem currentBaseItem;
	View divider_2;
	View divider_3;
	LinearLayout  top_content;
	LinearLayout top_l2_content;
	/**
	 * Fraction (current - start) / duration from the last updateProgress, shown as a whole
	 * percentage on the bar.
	 */
	float progress;
	
	/**
	 * Vertical, non-looping list for the bottom grid of subject items. Its last visible row is
	 * held back from focus until the list is scrolled to its end.
	 */
	class BottomTreeAdapter extends ArrayLoopWeightGridAdapter<BaseItem> implements
			View.OnFocusChangeListener, View.OnClickListener {

		public BottomTreeAdapter(int displaySize) {
			super(displaySize);
			setEnableLoop(false);
			setOrientation(ORIENTATION_VERTICAL);
			// One row fewer than shown. bindData makes the row at this index focusable only when
			// the list sits at its bottom.
			virtualDisplaySize = displaySize - 1;
		}

		/**
		 * Rebuilds the list from offset 0. The base class is then asked to shift the offset so the
		 * active item shows, with virtualDisplaySize - 1 as the limit; a -1 result is only logged
		 * and leaves the offset at 0.
		 */
		public void setItems(List<BaseItem> items, BaseItem activeBaseTreeItem) {
			this.items = items;
			offset = 0;
			Log.d(TAG, "updateBottomList activeBaseTreeItem:"
					+ (activeBaseTreeItem != null ? (activeBaseTreeItem.name + "===" + items
							.indexOf(activeBaseTreeItem)) : ""));
			if (activeBaseTreeItem != null
					&& setOffsetForItem(activeBaseTreeItem, getVirtualDisplaySize() - 1) == -1) {
				Log.d(TAG, "updateBottomList --1");
			} else {
				Log.d(TAG, "updateBottomList --2");
			}
			notifyDataSetChanged();
		}

		@Override
		public void bindData(View vholder, int position) {
			BaseItem item = getItem(position);
			TextView title = (TextView) vholder.findViewById(R.id.title);
			boolean isCustomTitle = title instanceof CustomTextView;
			if (isCustomTitle) {
				((CustomTextView) title).enableFitText(false);
			}
			ThemeManager.Theme theme = ThemeManager.mainTheme;
			Drawable icon = null;
			// Media items get a green text badge when they are of a subject type with isShowIcon,
			// or a purple one when their type is 31. Otherwise the icon is cleared and its padding
			// drops to 0.
			if (item instanceof BaseMediaItem) {
				if (getHolder().dataProvider.isTypeWithSubject((BaseMediaItem) item)
						&& ((BaseMediaItem) item).isShowIcon) {
					icon = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18),
							Color.WHITE, theme.textDp20, "题", Color.parseColor("#00BD54"), 0);
				} else if (((BaseMediaItem) item).type == 31) {
					icon = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18),
							Color.WHITE, theme.textDp20, "栏", Color.parseColor("#7C1BFF"), 0);
				}
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
				title.setCompoundDrawablePadding(SysUtils.dp2px(icon != null ? 10 : 0));
			}
			title.setText(item.name);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
			title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
					theme.primaryTextFocusColor, theme.primaryTextColor));
			TextView info = (TextView) vholder.findViewById(R.id.info);
			info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
			info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
					theme.primaryTextFocusColor, theme.primaryTextColor));
			info.setText(null);

			LinearLayout titelWrap = (LinearLayout) vholder.findViewById(R.id.title_wrap);
			// A single column aligns titles right and vertically centred; several columns centre
			// them.
			titelWrap.setGravity(lineSize == 1 ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL)
					: Gravity.CENTER);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titelWrap
					.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			titelWrap.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
			// Right padding is 50 dp, raised by half for menu items with extType 0. The int
			// multiply truncates, so 75 px becomes 112 px.
			int rightPadding = SysUtils.dp2px(50);
			if (item instanceof DataUtils.BarInfoMenuTreeItem
					&& ((DataUtils.BarInfoMenuTreeItem) item).extType == 0) {
				rightPadding *= 1.5;
			}
			titelWrap.setPadding(SysUtils.dp2px(30), 0, rightPadding, 0);
			// 首尾项目判断
			int topIndex = toItemIndex(0);
			if (topIndex > 0) {
				// 底部
				if (topIndex == items.size() - displaySize) {
					vholder.setFocusable(position > 0);
				} else {
					vholder.setFocusable(position > 0
							&& position < getVirtualDisplaySize());
				}
			} else if (topIndex == 0) {
				// 顶部
				vholder.setFocusable(position < getVirtualDisplaySize());
			}
			// The selected row follows currentSubjectSelectedItem by id; with no selection the
			// first visible row is selected.
			if (getHolder().dataProvider.currentSubjectSelectedItem != null) {
				vholder.setSelected(item.id.equals(getHolder().dataProvider.currentSubjectSelectedItem.id));
			}else{
				vholder.setSelected(position == 0);
			}
			titelWrap.setLayoutParams(layoutParams);
			// Menu items of type 4 show the favourite or series-follow state of the current media,
			// and type 2 shows the series-select text. Other menu items keep their own name.
			if (item instanceof DataUtils.BarInfoMenuTreeItem) {
				DataUtils.BarInfoMenuTreeItem data = ((DataUtils.BarInfoMenuTreeItem) item);
				if (data.type == 4) {
					boolean is_s = isSeriesFav();
					boolean is_f = isFavorite();
					String fav_name = is_s ? "追剧中" : "已收藏";
					String add_name = is_s ? "追剧" : "收藏";
					title.setText(is_f ? fav_name : add_name);
				} else if (data.type == 2) {
					title.setText(getSeriesSelectText(isSeriesQi()));
				} else {
					title.setText(item.name);
				}
			}
			// The item is stored in the view tag because onClick and onFocusChange read it back
			// from there.
			vholder.setTag(item);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			View convertView = LayoutInflater.from(parent.getContext()).inflate(
					BusinessConfig.sAppUINewPerform ? R.layout.videoportal_item_media_new: R.layout.videoportal_item_media, parent,
					false);
			convertView.setOnFocusChangeListener(this);
			convertView.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			BaseItem item = (BaseItem) v.getTag();
			onMenuItemClick(item);
		}

		/**
		 * The info line shows only on a focused, single-column row with text. A newly focused item
		 * becomes currentSubjectSelectedItem, and the list rebinds so the selected highlight moves
		 * with focus.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			BaseItem item = (BaseItem) v.getTag();
			TextView info = (TextView) v.findViewById(R.id.info);
			info.setVisibility(hasFocus && !TextUtils.isEmpty(info.getText()) && lineSize == 1 ? View.VISIBLE
					: View.GONE);
			if (hasFocus) {
				if (item!= getHolder().dataProvider.currentSubjectSelectedItem) {
					getHolder().dataProvider.currentSubjectSelectedItem = item;
					notifyDataSetChanged();
				}
				currBottomBaseTreeItem = item;
			}
		}

		/**
		 * Vertical lines go at (w - right edge padding) * i / lineSize between columns, and
		 * horizontal lines split the height evenly. With h 400 and four rows, they land at 100,
		 * 200 and 300. The method returns true after drawing.
		 */
		@Override
		public boolean drawCustomDivider(WeightGridLayout gridLayout, Canvas canvas,
				Drawable hDivider, Drawable vDivider) {
			int w = gridLayout.getWidth();
			int h = gridLayout.getHeight();
			if (lineSize > 1) {
				for (int i = 1; i < lineSize; ++i) {
					int left = (w - edgeItemPadding[1]) * i / lineSize;
					vDivider.setBounds(left, 0, left + 1, h);
					vDivider.draw(canvas);
				}
			}
			for (int i = 1; i < getYSize(); ++i) {
				int top = (h / getYSize()) * i;
				hDivider.setBounds(0, top, w, top + 1);
				hDivider.draw(canvas);
			}
			return true;
		}

		/**
		 * On UP, if the main grid's focused child resolves to item index -1 while that grid is
		 * visible and has items, focus goes to the main grid child at index count - 1.
		 */
		@Override
		public boolean onUnhandledDirection(int direction) {
			LogHelper.i(TAG + " onUnhandledDirection direction :" + direction);
			if (direction == View.FOCUS_UP) {
				View view = grid.getFocusedChild();
				int originPosition = grid.getOriginPositionFor(view);
				int realIndex = toItemIndex(originPosition);
				if (realIndex == -1 && grid.getVisibility() == View.VISIBLE
						&& grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
					grid.getChildAt(grid.getAdapter().getCount() - 1).requestFocus();
					return true;
				}
			}
			// For tree type 1, LEFT and RIGHT are always consumed. While playing with the bar
			// visible, they first show the preview box with focus and the focus-colour percentage.
			if (getHolder().dataProvider.activeTreeItem != null
					&& getHolder().dataProvider.activeTreeItem.type == 1
					&& (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)) {
				if (getHolder().getPlayState() != 0
						&& watch_progress.getVisibility() == View.VISIBLE) {
					play_time_image_layout.setVisibility(View.VISIBLE);
					watch_progress.setProgressText((int) (progress * 100) + "%",
							ThemeManager.mainTheme.primaryFocusColor);
					play_time_image_layout.requestFocus();
					return true;
				}
				return true;
			}
			// In the new UI with one column, DOWN is consumed on the last page so focus stays in
			// the list. With 10 items and displaySize 4, the last page is offset 6, from max(0, 10
			// - 4).
			if (BusinessConfig.sAppUINewPerform && lineSize == 1 && direction == View.FOCUS_DOWN) {
				int newSize = Math.max(0, items.size() - displaySize);
				if (offset == newSize) {
					return true;
				}
			}
			return super.onUnhandledDirection(direction);
		}

	}

	/**
	 * Adapter of the main grid. One column is a vertical list whose last row is held back as in
	 * the bottom adapter. setItems can switch it to a multi-column page of lineSize * 4 cells.
	 */
	class MenuAdapter extends ArrayLoopWeightGridAdapter<BaseItem> implements
			View.OnClickListener, View.OnFocusChangeListener {
		public MenuAdapter(int displaySize) {
			super(displaySize);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
			if (lineSize == 1) {
				virtualDisplaySize = displaySize-1;
			}
		}

		/**
		 * Finds currentCombinedSelectedItem in the list, first by identity and then by id. A null
		 * selection gives index 0. A selection not in the list leaves currentMediaItemIndex
		 * unchanged.
		 */
		public void calcSelectMediaItem() {
			DataProviderFragment dataProvider = getHolder().dataProvider;
			if (dataProvider.currentCombinedSelectedItem != null) {
				if (items != null && items.size() > 0) {
					for (int i = 0; i < items.size(); i++) {
						BaseItem item = items.get(i);
						if (item == dataProvider.currentCombinedSelectedItem) {
							currentMediaItemIndex = i;
							break;
						}else if (item.id.equals(dataProvider.currentCombinedSelectedItem.id)) {
							currentMediaItemIndex = i;
							break;
						}
					}
				}
			} else {
				currentMediaItemIndex = 0;
			}
			Log.d(TAG, "calcSelectMediaItem currentMediaItemIndex :" + currentMediaItemIndex + " ,dataProvider.currentCombinedSelectedItem:"+dataProvider.currentCombinedSelectedItem);
		}

		/**
		 * ls is the column count; updateDisplay passes 5 for tree type 1 and 1 otherwise. The
		 * local limit is read before a column change, so it is virtualDisplaySize for ls 1 and the
		 * constructor's size otherwise.
		 */
		public void setItems(List<BaseItem> items, BaseItem active, int ls) {
			this.items = items;
			offset = 0;
			int displaySize = getDisplaySize();
			if (ls == 1) {
				displaySize = virtualDisplaySize;
			}
			
			// A new column count sets a 40 dp right edge padding and sizes the page at four rows;
			// ls 5 gives 20 cells.
			if (this.lineSize != ls) {
				this.lineSize = ls;
				edgeItemPadding[1] = SysUtils.dp2px(40);
				this.displaySize = lineSize * 4;
			}
			// For tree type 1 the index of the wrapped active media in the new list is kept in
			// firstLookedIndex. It is -1 when the media is absent.
			if (getHolder().dataProvider.activeTreeItem != null
					&& getHolder().dataProvider.activeTreeItem.type == 1
					&& getHolder().dataProvider.activeMediaItem != null) {
				BaseMediaItem item = getHolder().dataProvider.wrapBaseMediaItem(getHolder().dataProvider.activeMediaItem);
				int index =items.indexOf(item);
				firstLookedIndex = index;
				Log.d(TAG, "setItems item= " + (item != null ? item.name : "")+",index :"+index+",lineSize:"+lineSize);
			}
			Log.d(TAG, "setItems = " + items.size() + "active = " +  (active != null ? active.name : ""));
			if (active != null && setOffsetForItem(active, displaySize - 1) == -1) {
				Log.d(TAG, "setItems = --1");
			}else {
				Log.d(TAG, "setItems = --2");
			}
			// The selected index must be worked out before the rebind, because bindData marks a
			// cell selected by comparing its real index with currentMediaItemIndex.
			calcSelectMediaItem();
			notifyDataSetChanged();
		}

		/**
		 * Per-row tag flags. They reset at each row's first cell, so within a row the first new,
		 * pay or booking tag gets one drawable and later ones of the same kind get another. This
		 * relies on cells binding in position order.
		 */
		int firstLookedIndex;
		boolean isHasNewIcon;
		boolean isHasPayIcon;
		boolean isHasBookIcon;
		@Override
		public void bindData(View convertView, int position) {
			BaseItem item = getItem(position);
			int reaIndex = toItemIndex(position);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			ThemeManager.Theme theme = ThemeManager.mainTheme;
			DataProviderFragment dataProvider = getHolder().dataProvider;
			
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
			if (title instanceof CustomTextView) {
				((CustomTextView) title).enableFitText(false);
			}
			Drawable icon = null;
			if (item instanceof BaseMediaItem) {
				if (getHolder().dataProvider.isTypeWithSubject((BaseMediaItem) item)
						&& ((BaseMediaItem) item).isShowIcon) {
					icon = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18),
							Color.WHITE, theme.textDp20, "题", Color.parseColor("#00BD54"), 0);
				} else if (((BaseMediaItem) item).type == 31) {
					icon = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18),
							Color.WHITE, theme.textDp20, "栏", Color.parseColor("#7C1BFF"), 0);
				}
				title.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
				title.setCompoundDrawablePadding(SysUtils.dp2px(icon != null ? 10 : 0));
			}
			TextView info = (TextView) convertView.findViewById(R.id.info);
			info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
			// Tree type 4 uses two-state text colours (focused and normal); other trees add a
			// highlighted state for the selected cell.
			if (dataProvider != null
					&& dataProvider.activeTreeItem.type == 4) {
				title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
						theme.primaryTextColor));
				info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
						theme.primaryTextColor));
			} else {
				title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
						theme.primaryTextHighlightColor, theme.primaryTextColor));
				info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
						theme.primaryTextHighlightColor, theme.primaryTextColor));
			}

			if (item instanceof BaseMediaItem) {
				info.setText(((BaseMediaItem) item).info);
			} else {
				info.setText(null);
			}

			title.setText(item.name);
			ImageView tag_icon = (ImageView) convertView.findViewById(R.id.tag_icon);
			LinearLayout titelWrap = (LinearLayout) convertView.findViewById(R.id.title_wrap);
			titelWrap.setGravity(lineSize == 1 ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL)
					: Gravity.CENTER);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titelWrap
					.getLayoutParams();
			// The single-column layout gets right-aligned, wrap-width titles, a per-row tag icon
			// and window-dependent focus. The else branch below lays out multi-column cells.
			if (lineSize == 1) {
				ImageView tag_icon_01 = (ImageView) convertView.findViewById(R.id.tag_icon_01);
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				// The row tag icon is shown only when proccessTagForView reports a tag for the
				// item's program.
				if (item instanceof DataUtils.HomedMediaItem) {
					boolean existtag = StaticResources.proccessTagForView(getHolder().imageFetcher,tag_icon_01, ((DataUtils.HomedMediaItem) item).program);
					if (existtag) {
						tag_icon_01.setVisibility(View.VISIBLE);
					}else {
						tag_icon_01.setVisibility(View.GONE);
					}
				}
				titelWrap
						.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
				int rightPadding = SysUtils.dp2px(50);
				if (item instanceof DataUtils.BarInfoMenuTreeItem
						&& ((DataUtils.BarInfoMenuTreeItem) item).extType == 0) {
					rightPadding *= 1.5;
				}
				titelWrap.setPadding(SysUtils.dp2px(30), 0, rightPadding, 0);
				title.setGravity(Gravity.RIGHT);
				// Focus follows the same window rule as the bottom adapter. At the top with more
				// items than displaySize, rows before virtualDisplaySize are focusable; with
				// exactly displaySize items, every row is.
				int topIndex = toItemIndex(0);
				if (topIndex > 0) {
					if (topIndex == items.size() - displaySize) {
						convertView.setFocusable(position > 0);
					} else {
						convertView.setFocusable(position > 0
								&& position < getVirtualDisplaySize());
					}
				} else if (topIndex == 0) {
					if (items.size() > displaySize) {
						convertView.setFocusable(position < getVirtualDisplaySize());
					} else if (items.size() == displaySize) {
						if (items.size() > displaySize) {
							convertView.setFocusable(position < getVirtualDisplaySize());
						} else if (items.size() == displaySize) {
							convertView.setFocusable(true);
						}
					}
				}
			} else {
				// Multi-column cells are all focusable and fill their column, and the focus
				// background sits on the whole cell rather than the title.
				convertView.setFocusable(true);
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				convertView
						.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
				titelWrap.setPadding(lineSize == 1 ? SysUtils.dp2px(10) : 0, 0, 0, 0);
				title.setGravity(Gravity.CENTER);
		
				if (BusinessConfig.sAppUINewPerform && (item instanceof BaseMediaItem)) {
					if (item instanceof DataUtils.HomedMediaItem){
						DataUtils.HomedMediaItem hm = (DataUtils.HomedMediaItem) item;
						// In the new UI an item already viewed (is_viewed 1) gets grey text in its
						// unfocused, unselected state.
						if (hm!=null && hm.is_viewed ==1) {
							title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,theme.primaryTextHighlightColor,Color.parseColor("#666666")));
						}
					}
					boolean isSpecialItem = false;
					// The first cell, when it is not the list start, gets a leading icon-font
					// glyph. The last cell, when it is not the list end, gets a trailing one.
					// onClick and onUnhandledDirection treat these edge cells as page-up and
					// page-down, so they carry no tag icon.
					if (position == 0) {
						if (reaIndex != 0) {
							String text = "<font face=\"iconfont\" sizef=\"0.9\">桀</font>"
									+ item.name;
							title.setText(StringConfig.textWithIconFont(text));
							isSpecialItem = true;
						}
					} else if (position == displaySize - 1) {
						if (reaIndex != items.size() - 1) {
							String text = item.name
									+ "<font face=\"iconfont\" sizef=\"0.9\">址</font>";
							title.setText(StringConfig.textWithIconFont(text));
							isSpecialItem = true;
						}
					}
					if (position % lineSize == 0) {
						isHasPayIcon = false;
						isHasNewIcon = false;
						isHasBookIcon = false;
					}
					// Tag priority is a screen_time within TimeHelper.isWithinDays(..., 5, 7),
					// then is_purchased 0, then usage 2; items matching none hide the icon.
					if (!isSpecialItem) {
						if (((BaseMediaItem) item).screen_time != null
								&& TimeHelper.isWithinDays(
										TimeHelper.getDateFromString(((BaseMediaItem) item).screen_time), 5, 7)) {
							tag_icon.setVisibility(View.VISIBLE);
							tag_icon.setImageDrawable(getResources().getDrawable(
									R.drawable.img_xin));
							if (!isHasNewIcon) {
								tag_icon.setImageDrawable(getResources().getDrawable(
										R.drawable.img_fu));
								isHasNewIcon = true;
							}else {
								tag_icon.setImageDrawable(getResources().getDrawable(
										R.drawable.blue));
							}
						} else if (((BaseMediaItem) item).is_purchased == 0) {
							tag_icon.setVisibility(View.VISIBLE);
							if (!isHasPayIcon) {
								tag_icon.setImageDrawable(getResources().getDrawable(
										R.drawable.img_fu));
								isHasPayIcon = true;
							}else {
								tag_icon.setImageDrawable(getResources().getDrawable(
										R.drawable.red));
							}
							
						} else if (((BaseMediaItem) item).usage == 2) {
							tag_icon.setVisibility(View.VISIBLE);
							tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.img_yu));
							if (!isHasBookIcon) {
								tag_icon.setImageDrawable(getResources().getDrawable(
										R.drawable.img_fu));
								isHasBookIcon = true;
							}else {
								tag_icon.setImageDrawable(getResources().getDrawable(
										R.drawable.green));
							}
							
						} else {
							tag_icon.setVisibility(View.GONE);
						}
					}else {
						tag_icon.setVisibility(View.GONE);
					}
				}
			}

			titelWrap.setLayoutParams(layoutParams);
			// Menu labels reflect the media's live state. Type 4 is the favourite (channel names
			// come from StringConfig), type 2 is series select, type 34 shows praise when
			// my_praise_record is 1, and type 39 shows tread when it is 0.
			if (item instanceof DataUtils.BarInfoMenuTreeItem) {
				DataUtils.BarInfoMenuTreeItem data = ((DataUtils.BarInfoMenuTreeItem) item);
				if (4 == data.type) {
					boolean is_s = isSeriesFav();
					boolean is_f = isFavorite();
					String fav_name = isPlayingChannel(mediaItem) ? StringConfig.sLiveFavMenuName : "已收藏";
					String add_name = isPlayingChannel(mediaItem) ? StringConfig.sLiveNoFavMenuName : "收藏";
					fav_name = is_s ? "追剧中" : fav_name;
					add_name = is_s ? "追剧" : add_name;
					title.setText(is_f ? fav_name : add_name);
				} else if (2 == data.type) {
					title.setText(getSeriesSelectText(isSeriesQi()));
				} else if (34 == data.type) {
					title.setText((mediaItem != null && mediaItem.my_praise_record == 1) ? "已点赞"
							: "点赞");
				} else if (39 == data.type) {
					title.setText((mediaItem != null && mediaItem.my_praise_record == 0) ? "已点踩"
							: "点踩");
				} else {
					title.setText(item.name);
				}
			}
			if (dataProvider.currentCombinedSelectedItem != null) {
				LogHelper.i(TAG + " MenuAdapter reaIndex :"
						+ reaIndex + "---" +item.id.equals(dataProvider.currentCombinedSelectedItem.id)+"--"+(dataProvider.currentCombinedSelectedItem != null?dataProvider.currentCombinedSelectedItem.id:"")
						+"--"+item.id+",currentMediaItemIndex:"+currentMediaItemIndex);
			}
			// Exactly the cell whose real index equals currentMediaItemIndex is selected.
			// tag_position stores that real index for the focus and click handlers.
			convertView.setSelected(reaIndex == currentMediaItemIndex);
			convertView.setTag(item);
			convertView.setTag(R.id.tag_position, reaIndex);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			View convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.videoportal_item_media_new, parent, false);
			convertView.setOnFocusChangeListener(this);
			convertView.setOnClickListener(this);
			return convertView;
		}

		/**
		 * For tree type 1, focus only writes the program name into current_event. Otherwise focus
		 * moves the selected index, reduced modulo the list size, and rebinds so the highlight
		 * follows.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			TextView info = (TextView) v.findViewById(R.id.info);
			info
					.setVisibility(hasFocus && !TextUtils.isEmpty(info.getText()) && lineSize == 1 ? View.VISIBLE
							: View.GONE);
			if (hasFocus) {
				BaseItem item = (BaseItem) v.getTag();
				int realIndex = (Integer) v.getTag(R.id.tag_position);
				currentBaseItem = item;
				if (getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1) {
					if (item instanceof DataUtils.HomedMediaItem) {
						current_event.setText(((DataUtils.HomedMediaItem)item).program.name);
					}
				}else if (realIndex != currentMediaItemIndex) {
					currentMediaItemIndex= (realIndex% items.size());
					notifyDataSetChanged();
				}
				
				// In list select mode 0, outside tree type 4, focusing an item other than the
				// active media switches playback at once. A media item becomes the active item; an
				// actor item sets its star time sequence.
				if (BusinessConfig.sListSelectModeInAppUINewPerform==0 && getHolder().dataProvider.activeTreeItem.type != 4 && item != getHolder().dataProvider.wrapBaseMediaItem(getHolder().dataProvider.activeMediaItem)) {
					LogHelper.d(TAG, "video focus switch to " + item.name+",id:"+item.id);

					if (item instanceof DataUtils.HomedMediaItem) {
						getHolder().dataProvider.setActiveMediaItem(((BaseMediaItem) item));
					} else if (item instanceof DataProviderHomed.HomedActorItem) {
						LogHelper.d(TAG,"video focus switch to--1");
						DataProviderHomed.HomedActorItem ha = (DataProviderHomed.HomedActorItem) item;
						getHolder().setActiveStarTimeSequence(ha.starTimeSequence);
					}
				}
			}
		}

		/**
		 * A click records the item as currentCombinedSelectedItem. For tree type 1 the edge page
		 * cells only scroll. Any other cell opens the item when it differs from the active media,
		 * or always when it has a series video list.
		 */
		@Override
		public void onClick(View v) {
			BaseItem item = (BaseItem) v.getTag();
			int realIndex = (Integer) v.getTag(R.id.tag_position);
			getHolder().dataProvider.currentCombinedSelectedItem = item;
			if (getHolder().dataProvider.activeTreeItem != null
					&& getHolder().dataProvider.activeTreeItem.type == 1) {
				int originPosition = grid.getOriginPositionFor(v);
				if (originPosition == 0 && realIndex!=0) {
					pageUp();
					return;
				} else if (originPosition == displaySize - 1 && realIndex!=items.size()-1) {
					pageDown();
					return;
				}
				boolean isForceclick = false;//强制点击
				if (realIndex != currentMediaItemIndex) {
					currentMediaItemIndex= (realIndex% items.size());
				}
				
				if (item instanceof DataUtils.HomedMediaItem) {
					DataUtils.HomedMediaItem hm = (DataUtils.HomedMediaItem) item;
					isForceclick = hm.seriesInfo != null && hm.seriesInfo.video_list.size() > 0;
				}
				if (item != getHolder().dataProvider.activeMediaItem || isForceclick) {
					LogHelper.d(TAG, "video onclick switch to " + item.name+",id:"+item.id+" ,isForceclick:"+isForceclick);
					// Clearing tempBaseTreeItem while top_l2_content is hidden keeps a stale
					// subject selection out of the next updateDisplay.
					if (top_l2_content.getVisibility()==View.GONE) {
						tempBaseTreeItem = null;
					}
					getHolder().dataProvider.openItem(item, getHolder().videoSurface);
					notifyDataSetChanged();
					// In click mode 1 the menu hides after a normal switch; a forced open of a
					// series stays visible.
					if (!isForceclick && BusinessConfig.sSeriesListOnclickModeInAppUINewPerform==1){
						getHolder().getFragmentHelper().hideFragmentBy(getUID());
					}
				}

			} else {
				onMenuItemClick(item);
			}
			Log.d(TAG, "MenuAdapter onClick = " + realIndex);
		}

		@Override
		public int getXSpace() {
			return 1;
		}

		@Override
		public int getYSpace() {
			return 1;
		}

		/**
		 * In the new UI with tree type 1 the grid is a fixed 5 x 4 page, matching lineSize 5 * 4 =
		 * 20 cells in setItems.
		 */
		@Override
		public int getYSize() {
			if (BusinessConfig.sAppUINewPerform && getHolder().dataProvider.activeTreeItem != null && (getHolder().dataProvider.activeTreeItem.type == 1)) {
				return 4;
			}
			return super.getYSize();
		}

		@Override
		public int getXSize() {
			if (BusinessConfig.sAppUINewPerform && getHolder().dataProvider.activeTreeItem != null && (getHolder().dataProvider.activeTreeItem.type == 1)) {
				return 5;
			}
			return super.getXSize();
		}

		@Override
		public boolean drawCustomDivider(WeightGridLayout gridLayout, Canvas canvas,
				Drawable hDivider, Drawable vDivider) {
			int w = gridLayout.getWidth();
			int h = gridLayout.getHeight();
			if (lineSize > 1) {
				for (int i = 1; i < lineSize; ++i) {
					int left = (w - edgeItemPadding[1]) * i / lineSize;
					vDivider.setBounds(left, 0, left + 1, h);
					vDivider.draw(canvas);
				}
			}
			for (int i = 1; i < getYSize(); ++i) {
				int top = (h / getYSize()) * i;
				hDivider.setBounds(0, top, w, top + 1);
				hDivider.draw(canvas);
			}
			return true;
		}

		/**
		 * For tree type 1, focus moves by hand through origin positions. DOWN goes to a populated
		 * bottom grid in multi-column mode, and UP is swallowed. LEFT at the first cell pages up
		 * and RIGHT at the last cell pages down. Any other LEFT or RIGHT moves to the neighbouring
		 * cell.
		 */
		@Override
		public boolean onUnhandledDirection(int direction) {
			if (getHolder().dataProvider.activeTreeItem != null
					&& getHolder().dataProvider.activeTreeItem.type == 1) {
				View view = grid.getFocusedChild();
				Object tag = view.getTag();
				int originPosition = grid.getOriginPositionFor(view);
				int realIndex = toItemIndex(originPosition);
				int count = getCount();
				LogHelper.d(TAG,"onUnhandledDirection view :"+view+" ,originPosition:"+originPosition+" ,tag :"+tag+" ,realIndex :"+realIndex+" ,count"+count);
				if (direction == View.FOCUS_DOWN) {
					if (lineSize != 1) {
						if (bottom_grid.getVisibility() == View.VISIBLE
								&& bottom_grid.getAdapter() != null
								&& bottom_grid.getAdapter().getCount() > 0) {
							bottom_grid.requestFocus();
							return true;
						}
					}
				} else if (direction == View.FOCUS_UP) {
					return true;
				} else if (direction == View.FOCUS_LEFT) {
					if (originPosition == 0 && realIndex!=0) {
						pageUp();
						// A short page of fewer than displaySize items focuses the last child
						// after 100 ms; a full page focuses it at once.
						if (count < displaySize) {
							grid.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									grid.getChildAt(grid.getChildCount() - 1).requestFocus();
								}
							}, 100);
							
						}else {
							LogHelper.d(TAG, "onUnhandledDirection --2 ");
							grid.getChildAt(grid.getChildCount() - 1).requestFocus();
						}
						return true;
					} else if (originPosition == 0 ) {
						return true;
					} else {
						View child = grid.getChildByOriginPosition(--originPosition);
						return child != null ? child.requestFocus() : false;
					}
				} else if (direction == View.FOCUS_RIGHT) {
					if (originPosition == displaySize - 1 && realIndex!=items.size()-1) {
						pageDown();
						grid.getChildAt(0).requestFocus();
						return true;
					} else {
						View child = grid.getChildByOriginPosition(++originPosition);
						return child != null ? child.requestFocus() : false;
					}
				}
			} else {
				// For other tree types, DOWN on the last page is consumed. LEFT and RIGHT are
				// always consumed, and while playing with the bar visible they open the frame
				// preview for the focused item.
				if (lineSize == 1 && direction == View.FOCUS_DOWN) {
					int newSize = Math.max(0, items.size() - displaySize);
					if (offset == newSize) {
						return true;
					}
				}
				if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
					if (getHolder().getPlayState() != 0
							&& watch_progress.getVisibility() == View.VISIBLE) {
						View view = grid.getFocusedChild();
						BaseItem tag = (BaseItem) view.getTag();
						showTimeFrameImg(tag);
						return true;
					}
					return true;
				}
			}
			// UP and DOWN count as handled even when the base class declines them, so focus cannot
			// leave the grid that way.
			return super.onUnhandledDirection(direction) || direction == View.FOCUS_DOWN || direction == View.FOCUS_UP;
		}

		/**
		 * For tree type 1 the step is displaySize - 2 cells, capped by what is left, so
		 * consecutive pages overlap by the two edge cells. With 50 items and 20 cells, offset goes
		 * 0 to 18 to 30.
		 */
		@Override
		public boolean pageDown() {
			if (getHolder().dataProvider.activeTreeItem != null
					&& getHolder().dataProvider.activeTreeItem.type == 1) {
				int displaySize = lineSize * 4;
				int newSize = Math.max(0, items.size() - displaySize);
				return changeOffset(Math.min(displaySize - 2, newSize - offset));
			}
			return super.pageDown();
		}

		/**
		 * Mirror of pageDown: the offset falls by up to displaySize - 2 but never below 0, e.g. 30
		 * to 12 to 0.
		 */
		@Override
		public boolean pageUp() {
			if (getHolder().dataProvider.activeTreeItem != null
					&& getHolder().dataProvider.activeTreeItem.type == 1) {
				int displaySize = lineSize * 4;
				return changeOffset(Math.max(-offset, -(displaySize - 2)));
			}
			return super.pageUp();
		}
	}

	/** 当前焦点媒体项索引 */
	int currentMediaItemIndex = -1;
	/**
	 * Key handler of the preview box. Key-down moves position and redraws without touching
	 * playback; key-up performs the real seek and restarts the refresh loop.
	 */
	private View.OnKeyListener onkeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Without a known duration, LEFT, RIGHT, rewind and fast-forward are swallowed on both
			// key-down and key-up.
			if (duration <= 0) {
				Log.d(TAG, "onKeyDown video is lost,duratin no get;");
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					return true;
				}
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// The first key of a drag shows and focuses the preview box, but only when the
					// media has an iframe URL.
					if (!isDragSeek) {
						if (!TextUtils.isEmpty(IframeUrl)) {
							play_time_image_layout.setVisibility(View.VISIBLE);
							play_time_image_layout.requestFocus();
						}
						isDragSeek = true;
					}
					// Each key press pushes back the 3 s MSG_FOCUS timer, so the preview hides
					// only after the keys stop.
					resetMessage();
					startSeek();
					if (!isPlayingChannel(mediaItem)) {
						getHolder().setPlayState(4);
						// The VOD step is 10 s when sEnableVodSeekStep is set. Otherwise it is at
						// least 5 s, or speed / 200 of the duration, so a one-hour item at speed 1
						// steps 18,000 ms. The result is clamped at 0.
						float delta = BusinessConfig.sEnableVodSeekStep ? 10*1000 : Math.max(5*1000, Math.round((speed / 200.0) * duration));
						position = (long) (position - delta);
						if (position <= 0) {
							position =0;
						}
					} else {//直播拖动
						// On a channel, the signed step from getPlayFactor is always applied. The
						// start of the present event is enforced as a floor only in shift mode,
						// with a message.
						position += getPlayFactor(false);
						if (isShiftMode()) {
							getHolder().setPlayState(4);
							if (position < getMinShiftTime()) {
								position = getMinShiftTime();
								Messager.show(StringConfig.sBackToStartPoint, 3000);
							}
						}
					}
					Log.d(TAG, "onKeyDown Left isSeeking = " + position +" ,stepF:"+getPlayFactor(false));
					updateProgress();
					return true;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!isDragSeek) {
						if (!TextUtils.isEmpty(IframeUrl)) {
							play_time_image_layout.setVisibility(View.VISIBLE);
							play_time_image_layout.requestFocus();
						}
						isDragSeek = true;
					}
					resetMessage();
					startSeek();
					// Forward VOD seeking clamps at duration - TIME_DELTA. A channel moves forward
					// only in shift mode, and is capped at the live edge from getMaxTSTime;
					// reaching it stops the refresh loop.
					if (!isPlayingChannel(mediaItem)) {
						getHolder().setPlayState(3);
						float delta = BusinessConfig.sEnableVodSeekStep ? 10*1000 : Math.max(5*1000, Math.round((speed / 200.0) * duration));
						position = (long) (position + delta);
						if (position >= duration - TIME_DELTA) {
							position = duration - TIME_DELTA;
						}
					} else {//直播拖动
						//时移才能拖动  其他不能拖动
						if (isShiftMode()) {
							getHolder().setPlayState(3);
							position += getPlayFactor(true);
							if (position > getMaxTSTime()){
								position = getMaxTSTime();
								Messager.show(StringConfig.sBackToEndPoint, 3000);
								handler.removeMessages(MSG_REFRESH_SELF);
							}
						}
					}
					Log.d(TAG, "onKeyDown Right isSeeking = " + position+" ,stepF:"+getPlayFactor(true));
					updateProgress();
					return true;

				// UP and DOWN leave the preview, for the bottom grid when it shows or for the main
				// grid when the preview held focus; both are always consumed.
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (bottom_grid.getVisibility() == View.VISIBLE) {
						bottom_grid.requestFocus();
					} else if (play_time_image_layout.getVisibility() == View.VISIBLE
							&& play_time_image_layout.hasFocus()) {
						grid.requestFocus();
					}
					return true;
				}
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// The refresh loop is stopped first so it cannot read an old surface position
					// before the seek lands.
					handler.removeMessages(MSG_REFRESH_SELF);
					Log.d(TAG, "onKeyUp Left isSeeking = " + position);
					if (position >= 0) {
						if (!isPlayingChannel(mediaItem)) {
							// A VOD surface in play state 0 is resumed before seeking. Otherwise
							// elapsed is set to the target so the next refresh starts from it.
							if (getHolder().getPlayState() == 0) {
								getHolder().videoSurface.resume();
								getHolder().videoSurface.seekTo(position);
							} else {
								getHolder().videoSurface.seekTo(position);
								elapsed = position;
							}
							handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
						} else {
							// Outside shift mode, releasing on a channel starts shift playback
							// instead of seeking. The method returns here, so the play state is
							// left as it is.
							if (!isShiftMode()) {
								isShiftFromHead = false;
								isDragSeek = false;
								handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
								getHolder().dataProvider.startShiftPlay(false);
								return true;   
							}else{//时移
								getHolder().videoSurface.seekTo(position);
								
								elapsed = position;
								handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
							}
						}
					}
					// Every finished seek that does not return early ends the drag and sets play
					// state 1.
					isDragSeek = false;
					getHolder().setPlayState(1);
					return true;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					handler.removeMessages(MSG_REFRESH_SELF);
					Log.d(TAG, "onKeyUp Right isSeeking = " + position);
					// Forward release seeks only for a position above 0, while backward release
					// also accepts 0.
					if (position > 0) {
						if (!isPlayingChannel(mediaItem)) {
							if (getHolder().getPlayState() == 0) {
								getHolder().videoSurface.resume();
								getHolder().videoSurface.seekTo(position);
							} else {
								getHolder().videoSurface.seekTo(position);
								elapsed = position;
							}
							handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
						} else {//直播拖动
							if (!isShiftMode()) {
								isShiftFromHead = false;
								isDragSeek = false;
								handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
								getHolder().dataProvider.startShiftPlay(false);
								return true; 
							}else{//时移
								getHolder().videoSurface.seekTo(position);
								elapsed = position;
								handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
							}
						}
					}
					isDragSeek = false;
					getHolder().setPlayState(1);
					return true;
				}
			}
			return false;
		}
		
	};
	/**
	 * Restarts the 3 s countdown to MSG_FOCUS, cancelling any pending one.
	 */
	private void resetMessage() {
		handler.removeMessages(MSG_FOCUS);
		handler.sendEmptyMessageDelayed(MSG_FOCUS, 3000);
	}

	/**
	 * Returns at once when a drag is already under way; otherwise it marks the drag and resets
	 * speed to 1.
	 */
	private synchronized void startSeek() {
		if (isDragSeek) {
			return;
		}
		isDragSeek = true;
		speed = 1;
	}

	int drag_factor = 0;

	/**
	 * With sEnableLiveSeekControl, a factor below 6 becomes 1, giving ±(1 * 5 + 10) * 1000 =
	 * ±15,000 ms. Otherwise the step is duration * (±factor * 20) / 2000, e.g. 18,000 ms for a
	 * 30-minute span at factor 1, with a floor of ±10 s.
	 */
	private long getPlayFactor(boolean isForward) {
		if (BusinessConfig.sEnableLiveSeekControl) {
			if (drag_factor < 6) {
				drag_factor = 1;
			}
		}else {
			drag_factor = (int) (drag_factor + 0.05f);
			drag_factor = Math.min(1, drag_factor);
		}
		long resutl;
		if (BusinessConfig.sEnableLiveSeekControl) {
			resutl = (drag_factor * 5 + 10) * 1000;
			LogHelper.i("drag_factor = " + drag_factor + ", result = "
					+ resutl);
			return isForward ? resutl : -resutl;
		}
		int fac= isForward?drag_factor * 20: -drag_factor * 20;
		resutl = duration * fac / 2000;
		if (Math.abs(resutl) < 10 * 1000) {
			return isForward? 10 * 1000:  -10 * 1000;
		}
		return resutl;
	}

	/**
	 * Builds a focusable frame holding a centred text view. The text view duplicates its parent's
	 * state, so the frame's focus picks its text colour.
	 */
	public FrameLayout createTextVew(Context context) {
		FrameLayout fl = new FrameLayout(context);
		fl.setFocusable(true);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		TextView tv = new TextView(context);
		tv.setCompoundDrawablePadding(SysUtils.dp2px(5));
		tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFF999999));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
		tv.setGravity(Gravity.CENTER);
		tv.setDuplicateParentStateEnabled(true);
		int padiing = SysUtils.dp2px(3);
		tv.setPadding(padiing, 0, padiing, 0);

		fl.addView(tv, lp);
		return fl;
	}


	/**
	 * Inflates the layout and styles both grids, which share one divider drawable. It wires the
	 * preview box's key and focus listeners and hides the box until a seek or preview shows it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.vod_bottom_menu_info,
				container, false);
		mRoot = (SelectorRelativeLayout) viewGroup.findViewById(R.id.selector_view);
		end_time = (TextView) viewGroup.findViewById(R.id.end_time);
		end_time.setShadowLayer(2, 0, 0, android.graphics.Color.parseColor("#FF000000"));
		watch_progress = (LiveSeekBar) viewGroup.findViewById(R.id.pf_progress);
		play_time_image_layout = (LinearLayout) viewGroup
				.findViewById(R.id.play_time_image_layout);
		play_time_image = (ImageView) viewGroup.findViewById(R.id.play_time_image);
		play_time_text = (TextView) viewGroup.findViewById(R.id.play_time_text);
		
		grid = (WeightGridLayout) viewGroup.findViewById(R.id.grid);
		
		grid.setFocusOnSelectedChildFirst(true);
		grid.setPopulateOptimization(true);
		grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		GradientDrawable vdiv = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0x00ffffff,0x4dffffff});
		grid.setDivider(vdiv, vdiv);

		bottom_grid = (WeightGridLayout) viewGroup.findViewById(R.id.bottom_grid);
		bottom_grid.setPopulateOptimization(true);
		bottom_grid.setFocusOnSelectedChildFirst(true);
		bottom_grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		bottom_grid.setDivider(vdiv, vdiv);

		ThemeManager.Theme theme = ThemeManager.mainTheme;
		mRoot.getViewGroupSelector().setSelector(new ColorDrawable(theme.primaryFocusColor));
		mRoot.getViewGroupSelector().setDrawSelectorOnTop(false);
		Drawable playTimeImagebg = ResUtils.getDrawableList(theme.primaryFocusColor, 0);
		play_time_image_layout.setBackgroundDrawable(playTimeImagebg);
		play_time_text.setTextColor(ResUtils.getColorList(
				theme.primaryTextFocusColor, theme.secondaryTextFocusColor));
		play_time_image_layout.setVisibility(View.GONE);
		start =0 ;
		SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		play_time_image_layout.setOnKeyListener(onkeyListener);

		// When the visible preview loses focus it hides at once, and the pending MSG_FOCUS is
		// dropped so that message cannot move focus later.
		play_time_image_layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (play_time_image_layout.getVisibility() == View.VISIBLE && !hasFocus) {
					handler.removeMessages(MSG_FOCUS);
					play_time_image_layout.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		
		current_event = (TextView) viewGroup.findViewById(R.id.select_name);
		current_event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
		current_event.setTextColor(Color.WHITE);
		
		series_content = (LinearLayout) viewGroup.findViewById(R.id.series_content);
		
		columnTitle = (TextView) viewGroup.findViewById(R.id.column_title);
		columnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp32);
		columnTitle.setTextColor(theme.primaryTextHighlightColor);
		
		View bg_shadow = viewGroup.findViewById(R.id.bg_shadow);
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000,0x99000000,0xcc000000, 0xdd000000,0xEE000000} );
		bg_shadow.setBackgroundDrawable(gradientDrawable);
		
		View divider = viewGroup.findViewById(R.id.divider);
		Drawable gradientDrawable_h = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00ffffff,0x4dffffff
				} );
		divider.setBackgroundDrawable(gradientDrawable_h);
		
		divider_2 = viewGroup.findViewById(R.id.divider_2);
		divider_2.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00ffffff,0x4dffffff
				} ));
		
		divider_3 = viewGroup.findViewById(R.id.divider_3);
		divider_3.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00ffffff,0x4dffffff
				} ));
		
		top_content = (LinearLayout) viewGroup.findViewById(R.id.top_content);
		top_l2_content = (LinearLayout) viewGroup.findViewById(R.id.top_l2_content);
		
		// Saves the global list select mode, which updateContentDisplayLayout may change, so
		// updateDisplay, updateContentDisplayLayout and onPause can restore it.
		switchMediaMode = BusinessConfig.sListSelectModeInAppUINewPerform;
		
		return viewGroup;
	}
	
	int switchMediaMode;

	/**
	 * Media type 1 gets the channel handling; a null item counts as VOD.
	 */
	public boolean isPlayingChannel(BaseMediaItem mediaItem) {
		return mediaItem!=null&& mediaItem.type == 1;
	}



	protected String getSeriesSelectText(boolean isQi) {
		return isQi ? "选期看" : "选集看";
	}

	/**
	 * The seek worker draws preview images into play_time_image. It has to exist before
	 * updateProgress, which onResume triggers.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSeekWorker = new SeekImageWorker(play_time_image);
		getHolder().hideActiveMediaName();
	}


	@Override
	public int getAutoHideDelay() {
		// A positive new-UI delay overrides the base class's auto-hide delay.
		if (BusinessConfig.sNewUiAutoHideTime > 0) {
			return BusinessConfig.sNewUiAutoHideTime;
		}
		return super.getAutoHideDelay();
	}

	/**
	 * Elapsed is reset before each display. If the active media changed since the last display,
	 * the adapter and shift flags are dropped. The progress drawable is wrapped in a
	 * SuperProgressDrawable so setDuration and setStarSequence work, and then the refresh loop
	 * starts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogHelper.i(TAG + " onResume");
		elapsed = 0;
		if (mediaItem != null && mediaItem != getHolder().dataProvider.activeMediaItem) {
			menuAdapter = null;
			isShiftFromHead = false;
			isShiftMode = false;
		}
		Map<String, ThemeManager.GradientItem> proscessDrawable = ThemeManager.mainTheme.detailsProgressDrawable;
		if (proscessDrawable != null) {
			watch_progress.setProgressDrawable(ThemeManager.toProgressDrawable(proscessDrawable));
		}
		if (!(watch_progress.getProgressDrawable() instanceof SuperProgressDrawable)) {
			watch_progress.setProgressDrawable(superProgressDrawable = new SuperProgressDrawable(
					(LayerDrawable) watch_progress.getProgressDrawable()));
		} else {
			superProgressDrawable = (SuperProgressDrawable) watch_progress.getProgressDrawable();
		}
		
		if (superProgressDrawable != null) {
			superProgressDrawable.setStarSequence(null);
		}

		updateDisplay();
		handler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
	}

	boolean isShiftFromHead;
	boolean isShiftMode;
	/**
	 * Reads the provider's live flag, unlike the isShiftMode field, which is only a snapshot taken
	 * in updateDisplay.
	 */
	public boolean isShiftMode() {
		return getHolder().dataProvider.isShiftMode;
	}
	public boolean isHeadShiftMode() {
		return getHolder().dataProvider.isShiftFromHead;
	}
	/**
	 * The bar shows when the play state is not 0 and the tree is not of type 2. It needs
	 * activeTreeItem to be non-null.
	 */
	public boolean isShowProgressLayout(){
		return  getHolder().getPlayState() != 0
				&&  getHolder().dataProvider.activeTreeItem.type != 2;
	}
	@Override
	public void updateDisplay() {
		// "showSeries" pops a tree-type-1 level, restores the saved select mode and opens the
		// series list. It returns before the grids are built.
		if ((getData() instanceof String) && "showSeries".equals((value = (String) getData()))){
			if (getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1) {
				getHolder().dataProvider.popNavStack(false);
			}
			BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
			showSeries();
			return;
		}  
		if (!isShowProgressLayout()) {
			mRoot.setVisibility(View.INVISIBLE);
		}else {
			mRoot.setVisibility(View.VISIBLE);
		}
		
		String headerName ;
		mediaItem = getHolder().dataProvider.activeMediaItem;
		// A series of more than one part shows its videoName or program name. This casts to
		// HomedMediaItem, so such media must be of that type.
		if (mediaItem.seriesTotal> 1) {
			if (((DataUtils.HomedMediaItem) mediaItem).videoName != null) {
				headerName = mediaItem.videoName;
			} else {
				headerName = ((DataUtils.HomedMediaItem) mediaItem).program.name;
			}
		}else {
			headerName = mediaItem.name;
		}
		
		if (getHolder().dataProvider.activeTreeItem != null
				&& getHolder().dataProvider.activeTreeItem.type == 4) {
			columnTitle.setText(headerName);
		} else {
			columnTitle.setText(getHolder().dataProvider.activeTreeItem.name);
		}
		columnTitle.setSelected(true);
		

		if (mediaItem instanceof DataUtils.HomedMediaItem) {
			myPraiseRecord = mediaItem.my_praise_record;
		}
		play_time_image_layout.setTranslationX(0);
		isShiftMode = getHolder().dataProvider.isShiftMode;
		isShiftFromHead = getHolder().dataProvider.isShiftFromHead;
		Log.d(TAG,"updateDisplay mediaItem:"+mediaItem.name+",isShiftMode:"+isShiftMode+" ,isShiftFromHead:"+isShiftFromHead+" ,value:"+value);
		// A channel measures everything on the wall clock. Position is the live edge, now minus
		// VEDIO_DISTANCE_LIVE, or the event start when shifting from the head. It is clamped to
		// the start, and an event from 20:00 to 21:00 gives a duration of 3,600,000.
		if (isPlayingChannel(mediaItem)) {
			duration= position  = elapsed = end = start =0;
			AbsEPGEvent presentEvent = getHolder().dataProvider.getPresentEvent(mediaItem);
			if (presentEvent != null) {
				end = presentEvent.getEndTime();
				start = presentEvent.getStartTime();
				if (isShiftMode()) {
					if (!isHeadShiftMode()) {
						position = System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
					}else{
						position = start;
					}
				}else{
					position = System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
				}
				duration  = end - start;
				if (start > 0 && position < start) {
					position = start;
				}
				Log.d(TAG, "updateDisplay current:" + position+",duration:"+duration+" ,name:"+presentEvent.getName()+",start:"+start);
			}else {
				presentEvent = getHolder().dataProvider.getPresentEvent(mediaItem);
			}
			if (position>0 && duration>0) {
				updateProgress();
			}
		}else {
			// VOD takes duration and position from the surface. end equals duration, so the bar
			// shows position / duration.
			start =elapsed =0;
			if (getHolder().videoSurface != null) {
				duration = getHolder().videoSurface.getDuration();
				position = getHolder().videoSurface.getCurrentPosition();
				
				Log.d(TAG, "updateDisplay current:" + position+",duration:"+duration);
				if (duration == -1 && mediaItem != null && mediaItem instanceof DataUtils.HomedMediaItem) {
					duration = mediaItem.duration * 1000l;
				}
				end =duration;
			}
			
			updateProgress();
		}
		DataProviderFragment dataProvider = getHolder().dataProvider;
		BaseTreeItem currentTreeItem = dataProvider.activeTreeItem;
		if (currentTreeItem != null) {
			updateContentDisplayLayout(dataProvider,currentTreeItem);
		}
		// The main grid gets a new MenuAdapter of 9 cells each time. Its active item is the
		// combined selection when there is one, otherwise the active media.
		if (dataProvider.currentCombinedList != null) {
			int ls = (currentTreeItem != null
					&& currentTreeItem.type == 1) ? 5 : 1;
			menuAdapter = new MenuAdapter(9);
			grid.setAdapter(menuAdapter);
			grid.setFocusable(dataProvider.currentCombinedList.size() > 0);
			Log.d(TAG, "selectedMediaItem = "
					+ (dataProvider.selectedMediaItem != null ? dataProvider.selectedMediaItem.name
							: ""));
			BaseMediaItem active = dataProvider
					.wrapBaseMediaItem(dataProvider.currentCombinedSelectedItem != null ? (BaseMediaItem) dataProvider.currentCombinedSelectedItem
							: dataProvider.activeMediaItem);
			menuAdapter.setItems(dataProvider.currentCombinedList, active, ls);
		} 
		// The subject selection is captured after updateContentDisplayLayout and before
		// updateBottomList, which uses it to keep the bottom grid's selection.
		tempBaseTreeItem = dataProvider.currentSubjectSelectedItem;
		updateBottomList(dataProvider, currentTreeItem);
		
		// Focus goes to the bottom grid when it shows with a selection. "focusInSeek" opens the
		// preview and falls back to the grid when that fails. Otherwise a posted task focuses the
		// grid once it has items.
		if (bottom_grid.getVisibility() == View.VISIBLE && tempBaseTreeItem!=null) {
			bottom_grid.requestFocus();
		}else if (value != null && value instanceof String && "focusInSeek".equals(value)){
			if (!showTimeFrameImg(null)) {
				grid.post(new Runnable() {
					@Override
					public void run() {
						if (grid.getAdapter() != null
								&& grid.getAdapter().getCount() > 0
								&& !grid.hasFocus()) {
							grid.requestFocus();
						}
					}
				});
			}
		}else{
			grid.post(new Runnable() {
				@Override
				public void run() {
					if (dataProvider.activeMediaItem != null) {
						Log.d(TAG,"activeMediaItem = "+dataProvider.activeMediaItem.name+(getView() != null && (!getView().hasFocus() || grid.isFocused())));
					}
					if (grid.getAdapter() != null
							&& grid.getAdapter().getCount() > 0
							&& !grid.hasFocus()) {
						grid.requestFocus();
					}
				}
			});
		} 
	}
	
    /**
     * Picks one of three layouts. Several tree items give a full-height grid without the bottom
     * grid. Tree type 1 gives a 272 dp grid with series counters and a bottom grid. Types 0, 2, 3
     * and 4 give a full-height grid with the top header only.
     */
    public void updateContentDisplayLayout(DataProviderFragment dataProvider, BaseTreeItem currentTreeItem){
    	List<BaseTreeItem> currentList = dataProvider.currentTreeItemList;
    	columnTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    	columnTitle.setCompoundDrawablePadding(SysUtils.dp2px(0));
    	columnTitle.setTypeface(ThemeManager.mainTheme.primaryTypeface, Typeface.BOLD);
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();               
    	series_content.setVisibility(View.GONE);
    	if (currentList != null && currentList.size()>1) {
			int idx = currentList.indexOf(currentTreeItem);
			int left = (idx - 1 + currentList.size()) % currentList.size();
			Log.d(TAG, "updateContentDisplayLayout index = " + idx +  ", size=" + currentList.size() + ", left = " + left);
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.bottomMargin = SysUtils.dp2px(20);
			top_l2_content.setVisibility(View.GONE);
			if (top_content.getVisibility()==View.VISIBLE) {
				divider_2.setVisibility(View.VISIBLE);
			} 
			
			divider_3.setVisibility(View.GONE);
			bottom_grid.setVisibility(View.GONE);
			if (tempBaseTreeItem!=null) {
				tempBaseTreeItem = null;
			}
			if (!BusinessConfig.sEnableSeriesFocusModeInAppUINewPerform) {
				BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
			}
		}else if (currentTreeItem.type == 1){
			layoutParams.height = SysUtils.dp2px(272);
    		layoutParams.bottomMargin = 0;
    		top_content.setVisibility(View.VISIBLE);
    		top_l2_content.setVisibility(View.VISIBLE);
    		series_content.setVisibility(View.VISIBLE);
    		if (top_l2_content.getVisibility() == View.VISIBLE && dataProvider.activeMediaItem instanceof DataUtils.HomedMediaItem) {
				current_event.setText(((DataUtils.HomedMediaItem) dataProvider.activeMediaItem).program.name);
			}
    		if (series_content.getVisibility() == View.VISIBLE && dataProvider.activeMediaItem instanceof DataUtils.HomedMediaItem) {
				DataUtils.HomedMediaItem homedMediaItem = ((DataUtils.HomedMediaItem) dataProvider.activeMediaItem);
				TextView current_idx = (TextView) series_content.findViewById(R.id.current_idx);
				TextView sereis_total = (TextView) series_content.findViewById(R.id.sereis_total);
				TextView current_divide = (TextView) series_content.findViewById(R.id.current_divide);
				String idx = homedMediaItem.program.current_idx;
				int  series_num = homedMediaItem.program.series_num;
				// A series_num of 0 falls back to current_idx parsed as an int, which throws
				// NumberFormatException on non-digits. With idx "12" and 40 parts it shows 12 of
				// 40; when the number equals the total, only the total shows.
				if (series_num==0 && !TextUtils.isEmpty(idx)) {
					series_num = Integer.parseInt(idx);
				}
				if (series_num == homedMediaItem.seriesTotal) {
					current_idx.setVisibility(View.GONE);
					current_divide.setVisibility(View.GONE);
					sereis_total.setText((idx!=null?idx: homedMediaItem.seriesTotal)+"集");
				}else {
					int series_ = !TextUtils.isEmpty(idx)? Integer.valueOf(idx): series_num;
					current_idx.setVisibility(View.VISIBLE);
					current_divide.setVisibility(View.VISIBLE);
					current_idx.setText(series_+"");
					sereis_total.setText(homedMediaItem.seriesTotal+"");
				}
			}
     		
    		divider_2.setVisibility(View.VISIBLE);
    		divider_3.setVisibility(View.VISIBLE);
    		// Clearing the adapter makes updateBottomList create a fresh BottomTreeAdapter of 4
    		// rows.
    		bottom_grid.setAdapter(null);
    		bottom_grid.setVisibility(View.VISIBLE);
    		// Unless series focus mode is on, select mode 0 becomes 1 here, which stops focus in
    		// the main grid from switching playback; the other layouts restore the saved mode.
    		if (!BusinessConfig.sEnableSeriesFocusModeInAppUINewPerform){
    			if (BusinessConfig.sListSelectModeInAppUINewPerform==0) {
    				BusinessConfig.sListSelectModeInAppUINewPerform = 1;
    			}
    		}
		}else if (currentTreeItem.type == 0 || currentTreeItem.type == 2 || currentTreeItem.type == 3
				|| currentTreeItem.type == 4){
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.bottomMargin = SysUtils.dp2px(20);
			top_content.setVisibility(View.VISIBLE);
			top_l2_content.setVisibility(View.GONE);
			divider_2.setVisibility(View.GONE);
			divider_3.setVisibility(View.GONE);
			bottom_grid.setVisibility(View.GONE);
			if (currentTreeItem.type == 3) {
				Drawable icon = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18),
						Color.WHITE, ThemeManager.mainTheme.textDp20, "题", Color.parseColor("#00BD54"), 0);
				columnTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
				columnTitle.setCompoundDrawablePadding(SysUtils.dp2px(10));
			}
			if (!BusinessConfig.sEnableSeriesFocusModeInAppUINewPerform) {
				BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
			}
    	}
		grid.setLayoutParams(layoutParams);
    }
	

	/**
	 * Fills the bottom grid only for tree type 1 with at most one tree item. It copies
	 * currentSubjectList so the adapter holds its own list.
	 */
	public void updateBottomList(DataProviderFragment dataProvider,BaseTreeItem currentTreeItem) {
		List<BaseTreeItem> list = dataProvider.currentTreeItemList;
		if ((list == null || (list != null && list.size() <= 1)) && ( currentTreeItem != null && currentTreeItem.type == 1)) {
			Log.d(TAG,"updateBottomList activeTreeItem.children = "+(currentTreeItem.children!=null?currentTreeItem.children.size():null));
			List<BaseItem> bottomList = new ArrayList<BaseItem>();
			if (dataProvider.currentSubjectList != null) {
				bottomList.addAll(dataProvider.currentSubjectList);
			}
			// After a reload the old selection object may be gone, so the first item with the same
			// name takes its place.
			if (tempBaseTreeItem != null && bottomList.indexOf(tempBaseTreeItem) == -1) {
				for (BaseItem item : bottomList) {
					if (tempBaseTreeItem.name.equals(item.name)) {
						tempBaseTreeItem = item;
						break;
					}
				}
			}
				
			BottomTreeAdapter bottomTreeAdapter = (BottomTreeAdapter) bottom_grid.getAdapter();
			if (bottomTreeAdapter == null) {
				bottomTreeAdapter = new BottomTreeAdapter(4);
				bottom_grid.setAdapter(bottomTreeAdapter);
			}
			bottomTreeAdapter.setItems(bottomList, tempBaseTreeItem);
		}
		
		
	}
	  /**
	   * Does nothing while the bar is hidden. It sets the drawable's duration in seconds,
	   * refreshes the iframe URL from the media, and then updates the bar, labels, preview image
	   * and preview position.
	   */
	  public void updateProgress() {
		  
		  if (!isShowProgressLayout()) {
			  Log.d(TAG, "updateProgressLayout is not show");
			  return;
		  }
		  if (superProgressDrawable != null) {
			  superProgressDrawable.setDuration(duration / 1000);
		  }

		  if (mediaItem!=null) {
			  IframeUrl = mediaItem.iframe_url; 
		  }
		  long current = getCurrentPosition();
		  this.progress = Float.valueOf(current - start) / Float.valueOf(duration);
		  Log.d(TAG, "updateProgress current position:" + current + " ,end:" + end + " ,i" + (int) (this.progress * 100) + "% ,IframeUrl:"
				  + IframeUrl);
		  // The bar runs from 0 to 1000 and never goes below 1. A current - start of 900,000 over
		  // 3,600,000 gives 250 and "25%".
		  int progress = (int) (1000 * (1f * (current - start) / (end - start)));
		  progress = Math.max(1, progress);
		  watch_progress.setProgress(progress);
		  if (play_time_image_layout.getVisibility() == View.VISIBLE) {
			  watch_progress.setProgressText((int) (this.progress * 100) + "%",
					  ThemeManager.mainTheme.primaryFocusColor);
		  } else {
			  watch_progress.setProgressText((int) (this.progress * 100) + "%",
					  Color.parseColor("#74f119"));
		  }

		  // Maps the bar onto a 706 dp track: 250 gives 176 dp. The preview sits 93 dp left of
		  // that point, is not moved at all below 93 dp, and its shift is capped at 720 - 93 dp.
		  int leftMargin = StbApp.dp2px((int) (((progress) / 1000f) * 706));
		// VOD labels show the total and the elapsed time in GMT; channels show the span length and
		// TimeHelper's time of the wall-clock position.
		if (mediaItem != null && mediaItem.type != 1) {
			end_time.setText(TimeHelper.getTotalTime_MM(end));
			end_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
			play_time_text.setText(SDF.format(new Date(current)));
		} else {
			end_time.setText(TimeHelper.getTotalTime_MM(duration));
			end_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
			play_time_text.setText(TimeHelper.getHMSTime(current));
		}

		String iframeUrl = null;
		long time = getPlayTime(current);
		  // A channel preview is "URL + date + / + seconds + .jpg" and only up to the live edge.
		  // Media type 4 offsets time by the program start in seconds; other media append the time
		  // directly.
		  if (!TextUtils.isEmpty(IframeUrl)) {
			  if (mediaItem.type==1 && time <= getMaxTSTime()) {
			  	iframeUrl = IframeUrl + FDT.format(new Date(time)) + "/" + (time/1000)+".jpg";
			  }else if (4 == mediaItem.type) {
				  if (mediaItem!=null && mediaItem instanceof DataUtils.HomedMediaItem) {
					  Log.d(TAG, "refreshProgress eventInfo = " + (((DataUtils.HomedMediaItem) mediaItem).program.start_time));
					  long tt = ((DataUtils.HomedMediaItem) mediaItem).program.start_time / 1000 + time;
					  iframeUrl = IframeUrl + FDT.format(new Date(tt * 1000)) + "/"	+ (tt) + ".jpg";
				  }
			 } else {
				 iframeUrl = IframeUrl+time+".jpg";
			 }
		  }
		  Log.e(TAG,"shift seek url:" + iframeUrl +" ,time:"+TimeHelper.getHMSTime(time)+".leftMargin:"+leftMargin);
		  if (!TextUtils.isEmpty(iframeUrl)) {
			  mSeekWorker.load(iframeUrl);
		  }
		  if (leftMargin >= SysUtils.dp2px(93)) {
			  if (leftMargin < SysUtils.dp2px(720)) {
				  play_time_image_layout.setTranslationX(leftMargin - SysUtils.dp2px(93));
			  } else {
				  play_time_image_layout.setTranslationX(SysUtils.dp2px(720) - SysUtils.dp2px(93));
			  }
		  } else {
			  play_time_image_layout.setTranslationX(0);
		  }
		  
	  }

	/**
	 * A channel without a span uses the live edge, and otherwise the given time; VOD converts the
	 * time with CommUtil.getPosterTime.
	 */
	public long getPlayTime(long current) {
		if (mediaItem != null && mediaItem.type == 1) {
			 if (duration <= 0) {
			 	return getMaxTSTime();
			 }else{
			 	return current;
			 }
		 }else{
			 return CommUtil.getPosterTime(current);
		 }
	}

	 /**
	  * The live edge: current wall-clock time minus BaseStationManagerImpl.VEDIO_DISTANCE_LIVE.
	  */
	 protected long getMaxTSTime() {
		 return System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
	  }

	
	  public long getMinShiftTime() {
		  return  start;
	  }

	/**
	 * A live channel reports the live edge, floored at the event start, or 0 without an event.
	 * Shift playback reports the drag target, or elapsed when it lies within the event. VOD
	 * reports the drag target, or elapsed when it is non-zero.
	 */
	public long getCurrentPosition() {
		if (isPlayingChannel(mediaItem)) {
			if (!isShiftMode()) {
				// 直播时间
				if (duration <= 0) {
					return 0;
				}
				long current = System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
				if (start > 0 && current <start) {
					current = start;
				}
				return current;
			}else {
				if (isDragSeek) {
					return  position;
				}
				if (elapsed != 0) {
					if (elapsed <= start + duration && elapsed >= start) {
						position = elapsed;
					}
				}
				Log.d(TAG, "shift current position position :" + position+",elapsed = " + elapsed+",start:"+start+" ,duration:"+duration);
				return position;
			}
		}else {
			if (isDragSeek) {
			return	position;
			}
			if (elapsed != 0) {
				position = elapsed;
			}

			if (duration > 0 && position >= duration) {
				Log.d(TAG, "reach end of video, position = " + position + ", duration=" + duration);
				
			}
			Log.d(TAG, "vod current position position :" + position+",elapsed = " + elapsed);
			return position;
		}
	}

	/**
	 * Stops preview loading, restores the select mode, refreshes the holder's name and play state,
	 * and clears the data and selection state so the next show starts fresh. It then stops the
	 * refresh loop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mSeekWorker.stop();
		BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
		getHolder().reFreshActiveMediaName();
		getHolder().reFreshPlayState();
		setData(null);
		value = null;
		currentBaseItem = null;
		currentMediaItemIndex = -1;
		myPraiseRecord = -1;
		handler.removeMessages(MSG_REFRESH_SELF);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		LogHelper.i(TAG + " onKeyDown keyCode:" + keyCode
				+ "---"+getHolder().dataProvider.activeTreeItem.type+" ,currentBaseItem:"+currentBaseItem);
		// LEFT and RIGHT are consumed at fragment level, so seeking happens only through the
		// preview box's own key listener.
		switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
		// BACK closes the menu and clears navigation for tree type 4 or the series view. Otherwise
		// it pops one navigation level, and falls through to the base class when there is nothing
		// to pop.
		case KeyEvent.KEYCODE_BACK:
			if ((getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 4) || "showSeries".equals(value)) {
				hideSelf();
				getHolder().dataProvider.clearNavStack();
				return true;
			}else{
				if (getHolder().dataProvider.popNavStack()) {
					return true;
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	BaseItem tempBaseTreeItem; 
	/**
	 * Checks run in order: plain items open directly, an intent URI runs, children of a
	 * subject-type parent request their subject items, and datasource 1 opens through the
	 * provider. Only then does the switch on item.type apply.
	 */
	protected void onMenuItemClick(BaseItem item) {
		if (!(item instanceof DataUtils.BarInfoMenuTreeItem)) {
			getHolder().dataProvider.openItem(item, null);
			return;
		}

		DataUtils.BarInfoMenuTreeItem menuItem = (DataUtils.BarInfoMenuTreeItem) item;

		// 运行直接module
		if (!TextUtils.isEmpty(menuItem.item.intent)) {
			Uri ui = Uri.parse(menuItem.item.intent);
			LocalIntentUtils.runIntentUri(getActivity(), ui, getActivity());
			return;
		}
		if (menuItem.parentBaseItem != null && menuItem.parentBaseItem instanceof DataUtils.BarInfoMenuTreeItem
				&& getHolder().dataProvider.isTypeWithSubject((BaseMediaItem) menuItem.parentBaseItem)) {
			((DataProviderHomed) (getHolder().dataProvider)).requestSubjectItems(menuItem);
			return;
		}

		if (menuItem.datasource == 1) {

			getHolder().dataProvider.openItem(menuItem, null);
			return;
		}
		LogHelper.i(TAG + " onMenuItemClick :" + menuItem.type);
		switch (menuItem.item.type) {
		case -3:
		case -2:
		case -1:
		case 0:
			// 子菜单项：按父菜单类型设置播放倍速或画面比例
			if (menuItem.parentBaseItem != null && menuItem.parentBaseItem instanceof DataUtils.BarInfoMenuTreeItem) {
				DataUtils.BarInfoMenuTreeItem parentItem = (DataUtils.BarInfoMenuTreeItem) menuItem.parentBaseItem;
				if (parentItem.type == 1) {
					getHolder().setPlayRate(Float.parseFloat(menuItem.item.url));
				} else if (parentItem.type == 6) {
					getHolder().getSettingManager().setVideoScaleIndex(Math.abs(menuItem.type));
					getHolder().setProgramFlag(Math.abs(menuItem.type));
				}
			}
			break;
		case 1:
			if (menuItem.relatedPersons != null && menuItem.relatedPersons.size() > 0) {
				reFreshGridChildData(item);
				break;
			}
			// 从头看
			getHolder().hideFragment(getUID());
			Messager.show(StringConfig.sSwitchingToHead, 1500);
			
			if(isPlayingChannel(mediaItem)){
				isShiftFromHead = true;
				getHolder().dataProvider.startShiftPlay(true);
			}else{
				if (getHolder().getPlayState() == 0) {
					getHolder().dataProvider.replayFromBegin();
					return;
				}
				getHolder().videoSurface.seekTo(0);
			}

			break;
		case 2:
			showSeries();
			break;
		case 3:
		case 27:
		case 28:
		case 29:
		case 32:
		case 33:
		case 40:
		case 41:
		case 42:
		case 47:
		case 48:
		case 49:
		case 50:
		case 52:
			getHolder().dataProvider.openItem(menuItem, null);
			break;
		case 4:
			toggleFavorite();
			break;
		case 5:
			HomedDataManager.openSearchHomeActivity(getActivity());
			break;
		case 6:
		case 11:
			if (menuItem.relatedPersons != null && menuItem.relatedPersons.size() > 0) {
				reFreshGridChildData(item);
			}
			break;
		case 7:
			showChannelList();
			break;
		case 22:
			showChannelEpg();
			break;
		case 25:
			if (menuItem.relatedPersons != null && menuItem.relatedPersons.size() > 0) {
				reFreshGridChildData(item);
			}
			break;	
		case 26:
			Messager.show("数据获取失败" , 1500);
			break;
		case 30:
			showTimeFrameImg(item);
			break;
		case 34:
			if (getHolder().dataProvider != null) {

				// Praise cycles the record: 1 cancels to -1, any other non-zero value sets 1, and
				// 0 (trodden) only shows a message.
				if (myPraiseRecord != 0) {
					setPraiseDegrade(myPraiseRecord == 1 ? -1 : 1);
				}else {
					getHolder().showMessage(StringConfig.sVodDetailGIveAHate, null);
				}
			}

			break;
		case 39:
			// Tread is the mirror: 0 cancels to -1, any value other than 0 or 1 sets 0, and 1
			// (praised) only shows a message.
			if (myPraiseRecord != 1) {
				setPraiseDegrade(myPraiseRecord != 0 ? 0 : -1);
			}else{
				getHolder().showMessage(StringConfig.sVodDetailGiveALike, null);
			}
			
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Navigation is cleared and the menu hides first. The navigation fragment shows only once the
	 * provider reports the EPG as loaded.
	 */
	public void showChannelEpg() {

		getHolder().dataProvider.clearNavStack();
		hideSelf();
		DataProviderFragment.DataLoadedCallBack dataCallBack = new DataProviderFragment.DataLoadedCallBack() {

			@Override
			public void loadCompleted() {
				getHolder().showFragment(NewNaviFragment.class);
			}
		};
		getHolder().dataProvider.showChannelEPG(getHolder().dataProvider.activeMediaItem, dataCallBack);
	
	}
	
	/**
	 * Same order as showChannelEpg, loading the channel list from the provider's chList instead.
	 */
	public void showChannelList() {
		
		getHolder().dataProvider.clearNavStack();
		hideSelf();
		DataProviderFragment.DataLoadedCallBack dataCallBack = new DataProviderFragment.DataLoadedCallBack() {
			
			@Override
			public void loadCompleted() {
				getHolder().showFragment(NewNaviFragment.class);
			}
		};
		getHolder().dataProvider.showHomedChannelList(null, getHolder().dataProvider.chList, dataCallBack);

	}


	/**
	 * For tree type 1 this toggles a menu item's related persons inline in the shared subject list
	 * and then rebuilds the bottom grid. If the item is absent, indexOf gives -1 and children
	 * insert at the front.
	 */
	public void reFreshGridChildData(BaseItem item){
		DataUtils.BarInfoMenuTreeItem menuItem = (DataUtils.BarInfoMenuTreeItem) item ;
		if (getHolder().dataProvider.activeTreeItem.type==1) {
			List<BaseItem> childitems = getHolder().dataProvider.currentSubjectList;
			getHolder().dataProvider.currentSubjectSelectedItem = item;
			tempBaseTreeItem = item;
			if (childitems != null && childitems.size() > 0) {
				int index = childitems.indexOf(item);
				ArrayList<BaseItem> childlist = new ArrayList<BaseItem>();
				for (BaseItem baseItem : menuItem.relatedPersons) {
					// Names are padded to at least 8 characters, so "ab" becomes "ab" plus six
					// spaces. Padding again on a later toggle leaves it unchanged.
					baseItem.name = String.format("%-8s", baseItem.name);
					childlist.add(baseItem);
				}
				if (menuItem.isShowChild) {
					if (childlist.size() > 0) {
						childitems.addAll(index+1, childlist);
					}
				} else {
					childitems.removeAll(childlist);
				}
				menuItem.isShowChild = !menuItem.isShowChild;
				updateBottomList(getHolder().dataProvider, getHolder().dataProvider.activeTreeItem);
			}
		}else if (getHolder().dataProvider.activeTreeItem.type == 4){
			getHolder().dataProvider.showBarMenuPersonsData(menuItem);
		}
		
	}
	
	public void setPraiseDegrade(final int state) {
		// Only a successful reply with ret 0 changes state. A result of -1 picks its cancel
		// message from the old record, and the new state is then written to the media and local
		// record. Both grids rebind so the praise and tread labels refresh.
		getHolder().dataProvider.setPraiseDegrade(mediaItem, state,
				new ServiceHelper.ResponseHandlerT<RespPraise>() {
					@Override
					public void onResponse(boolean isok, RespPraise response) {
						if (isok && response.ret == 0) {
							if (state == -1) {
								getHolder().showMessage(
										(myPraiseRecord == 1 ? StringConfig.sCancelFavSuccess
										: StringConfig.sCancelStepSuccess) , null);
							}else{
								getHolder().showMessage(
										state == 1 ? StringConfig.sClickFavSuccess
										: StringConfig.sClickStepSuccess, null);
							}
							if (mediaItem != null) {
								mediaItem.my_praise_record = state;
								myPraiseRecord = state;
							}
							if (menuAdapter != null) {
								menuAdapter.notifyDataSetChanged();
							}
							if (bottom_grid !=null &&  bottom_grid.getAdapter() != null) {
								bottom_grid.getAdapter().notifyDataSetChanged();
							}
						}
					}
				});

	}
	
	
	//时移帧预览
	public boolean showTimeFrameImg(BaseItem item){
		// A channel without time-shift support (is_tstv 0) shows a message and returns false.
		// Otherwise a hidden preview is shown and focused, with the item stored as the combined
		// selection, and the method returns true. If the preview is already visible it returns
		// false.
		if (mediaItem!= null && mediaItem.type == 1 && mediaItem instanceof DataUtils.HomedMediaItem) {
			DataUtils.HomedMediaItem homedMediaItem = (DataUtils.HomedMediaItem) mediaItem;
			if (homedMediaItem != null && homedMediaItem.program.is_tstv ==0) {
				Messager.show("非时移频道", 3000);
				return false;
			}
		}
		if ( play_time_image_layout.getVisibility() != View.VISIBLE) {
			getHolder().dataProvider.currentCombinedSelectedItem = item;
			grid.getAdapter().notifyDataSetChanged();
			mRoot.setVisibility(View.VISIBLE);
			play_time_image_layout.setVisibility(View.VISIBLE);
			watch_progress.setProgressText((int) (progress * 100) + "%",
					ThemeManager.mainTheme.primaryFocusColor);
			play_time_image_layout.requestFocus();
			return true;
		}
		return false;
	}
	private void showRecommends(DataUtils.BarInfoMenuTreeItem menuItem) {
		// Mode 0 lets the provider show recommendations; mode 1 opens RecommendFragment with the
		// menu item's type.
		if (BusinessConfig.sMenuListOnclickModeInAppUINewPerform ==0) {
			getHolder().dataProvider.showRecommends(menuItem);
		}else if (BusinessConfig.sMenuListOnclickModeInAppUINewPerform ==1){
			int type = menuItem.item.type;
			getHolder().getFragmentHelper().showFragment(RecommendFragment.class.getSimpleName(), type, true);
		}
	}
	
	private void showSeries() {
		// The wrapped active media is cast to HomedMediaItem, so series lists require that type.
		getHolder().dataProvider.showSeriesList((DataUtils.HomedMediaItem) getHolder().dataProvider
				.wrapBaseMediaItem(getHolder().dataProvider.activeMediaItem));
	}

	/**
	 * 是否是剧集
	 */
	private boolean isSeries() {
		return mediaItem != null && mediaItem.seriesTotal > 1;
	}

	/**
	 * idxType 1 selects the episode-select label and any other value the issue-select label.
	 */
	private boolean isSeriesQi() {
		return mediaItem != null && mediaItem.idxType != 1;
	}

	private boolean isFavorite() {
		return mediaItem != null && mediaItem.isFavorite;
	}

	private boolean isPraiseDegrade() {
		return mediaItem != null && mediaItem.my_praise_record == 0;
	}

	private boolean isSeriesFav() {
		return mediaItem != null && mediaItem.isSeriesFav;
	}

	private void toggleFavorite() {

		// Asks the provider to flip the current favourite state of the shown media.
		getHolder().dataProvider.setFavorite(mediaItem, !isFavorite());
	}

	/**
	 * These provider callbacks do nothing except log the message code, so this fragment takes its
	 * data only when updateDisplay runs.
	 */
	@Override
	public void onTreeListUpdate() {

	}

	@Override
	public void onMediaListUpdate() {
	}

	@Override
	public void onActiveMediaUrl(String mediaId, Object... args) {

	}

	@Override
	public void onDataMessage(int what, Object... args) {
		Log.d(TAG, "onDataMessage code = " + what);
	}
}
