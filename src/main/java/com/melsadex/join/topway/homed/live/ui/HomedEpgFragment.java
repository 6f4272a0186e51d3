/*
 * Shows a program guide for the playing channel one day at a time, as a 9-row vertical grid laid
 * over a second grid of alternating shaded rows. onShow resets to today, loads the day's events
 * from the data manager's EPG source, folds events whose names match up to a '(' into expandable
 * groups, and scrolls focus to the airing event. The arrow keys move the day within configured
 * past and future bounds. Clicking a row expands or collapses a group, opens a past event, toggles
 * a booking for a future one, or starts shift play for the current one. expandItemList is shared
 * between the fragment and ItemAdapter: expand adds groups to it, bindData indents their members,
 * and onHide clears it.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.DialogUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.typeface.ChannelIcon;
import com.melsadex.join.topway.homed.live.Constant;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.widget.ProgressShape;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomedEpgFragment extends BaseFragment 
{
	WeightGridLayout list;
	TextView epgDate;
	ItemAdapter adapter;
	/**
	 * Background grid that only paints alternating row shades behind the event rows.
	 */
	WeightGridLayout list_bg;
	StationManager sm;
	BussinessDataSource bds;
	/**
	 * Days relative to today: 0 is today, negative values are past days, positive values are
	 * future days.
	 */
	int dayOffset = 0;
	/**
	 * Every group currently expanded; bindData indents any row that belongs to one of these
	 * groups.
	 */
	List<MergedEPGEvent> expandItemList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) 
	{
		View view = inflater.inflate(R.layout.live_frag_homed_epg, root, false);
		epgDate = (TextView) view.findViewById(R.id.epg_date);
		// The cc_left and cc_right glyphs can be overridden through string config keys, and the
		// fallback code points are drawn in the ChannelIcon typeface.
		setTextIcon(view, R.id.cc_left, StringConfig.getExtString("live.epg.font_left", "\u6202"));
		setTextIcon(view, R.id.cc_right, StringConfig.getExtString("live.epg.font_right", "\u6203"));
		list = (WeightGridLayout)view.findViewById(R.id.list);
		list_bg = (WeightGridLayout)view.findViewById(R.id.list_bg);
		// Nine rows are shown at once, matching the nine rows of BGItemAdapter.
		adapter = new ItemAdapter(9, list);
		list.setAdapter(adapter);
		list_bg.setAdapter(new BGItemAdapter());
		expandItemList = new ArrayList<>();
		return view;
	}
	
	void setTextIcon(View view, int id, String text)
	{
		TextView tv = (TextView)view.findViewById(id);
		ChannelIcon.applyTypeface(tv);
		tv.setText(text);
		// 0xA0 alpha makes the glyph white at about 63% opacity.
		tv.setTextColor(0xA0FFFFFF);
	}
	
	@Override
	public void onShow() 
	{
		// Fetched on every show, so bds and sm stay null until the first onShow; bindData and
		// onClick depend on bds.
		bds = getLiveActivity().getDataManager().getBusinessSource();
		sm = getLiveActivity().getStationManager();
		dayOffset = 0;
		updateTitleDate();
		updateList();
		updatePlayingIndex();
	}
	
	/**
	 * Scrolls so the airing event sits on row 6 of 9, then focuses that row. For example, with 20
	 * items and item 10 airing, the offset is 4 and row 6 shows item 10.
	 */
	void updatePlayingIndex()
	{
		int playingIndex = adapter.getPlayingItemIndex(); //定位到正在播放节目单
		if(playingIndex != -1)
		{
			// setOffset clamps this to 0..items-9, so an airing event near either end is not
			// forced onto row 6.
			int offset = playingIndex - 6;
			adapter.setOffset(offset);
		}

		try
		{
			int offset = adapter.getOffset();
            if(offset > 0)
            {
                // l counts the items after the airing one. With fewer than two, the list was
                // clamped at its end. For example, 12 items with item 11 airing gives offset 3 and
                // l 0, so child 9-0-1 = 8 holds item 11.
                int l = adapter.getRealCount()-playingIndex - 1;
                if(l >=2)
                    list.getChildAt(6).requestFocus();
                else
                    list.getChildAt(adapter.getDisplaySize()- l - 1).requestFocus();
            }
            else
            {
                // With offset 0, the child index equals the item index. When nothing airs, the
                // index is -1, no child is found, and the resulting exception is caught below.
                list.getChildAt(playingIndex).requestFocus(); //正在播放获取焦点
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Reloads the rows for the playing channel and the current day. A null program list leaves the
     * previous rows in place.
     */
    private void updateList()
    {
        AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
        // The braceless nesting means the data-manager check runs only when a channel is playing.
        if(channel != null)
        if(getLiveActivity().getDataManager() != null) {
            List<AbsEPGEvent> programs = getLiveActivity().getDataManager().getEpgSource().getEPG(channel, dayOffset);
            if (programs != null) {
                adapter.setItems(programs);
            }
            if(dayOffset == 0) {
                updatePlayingIndex();
            }
        }
		// Past and future days get focus on the list as a whole instead of on an airing row.
		if(dayOffset != 0)
			list.requestFocus();
    }
    
	@Override
	public void onRefresh() {}

	@Override
	public void onHide() 
	{
		// Groups are forgotten on hide so that the next show starts with no indented rows.
		expandItemList.clear();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Both key pairs step the day and return true, marking the key as handled.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			changeDayOffset(-1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			changeDayOffset(1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Steps the day by delta and refreshes the title and the rows. A step outside the allowed
	 * range is ignored without any refresh.
	 */
	public void changeDayOffset(int delta)
	{
		int newOffset = dayOffset + delta;
		// Allowed offsets run from 1-sBtvDateRangeEpg up to sEpgFutureDays. For example, values of
		// 7 and 2 allow -6..2.
		if(newOffset < 1-BusinessConfig.sBtvDateRangeEpg || newOffset > BusinessConfig.sEpgFutureDays)
			return;
		dayOffset = newOffset; 
		updateTitleDate();
		updateList();
	}
	
	/**
	 * Builds the title from a relative-day word for offsets -1..1, followed by the month and day
	 * formatted by DF_MD.
	 */
	private void updateTitleDate()
	{
		StringBuffer buf = new StringBuffer();
		Calendar cal = TimeHelper.currentCal();
		cal.add(Calendar.DATE, dayOffset);
		if (dayOffset == 0)
			buf.append("今天  ");
		if (dayOffset == -1)
			buf.append("昨天  ");
		if (dayOffset == 1)
			buf.append("明天  ");
		if (dayOffset < -1|| dayOffset > 1)
			buf.append(DF_MD.format(cal.getTime()));
		else
			buf.append(DF_MD.format(cal.getTime()));
		// Titles that carry a relative-day word use 32dp text, and titles showing only a date use
		// 36dp. For example, offset -3 shows just the date at 36dp.
		if(dayOffset >= -1&& dayOffset <= 1)
			epgDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
		else
			epgDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
		epgDate.setText(buf.toString());
	}
	
/**
 * Formats the two-digit month and day with their Chinese unit characters.
 */
SimpleDateFormat DF_MD = new SimpleDateFormat("MM月dd日");
	@Override
	public void onDataChange(int type, Object data) 
	{
		// For type 8, the data is compared with the key for the day on screen, and the rows are
		// reloaded only on a match, following the same steps as updateList.
		if(type == 8)
		{
			String key = "" + data;
			if(TimeHelper.changeOffsetToKey(dayOffset).equals(key))
			{
				AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
				if(channel != null)
				{
					List<AbsEPGEvent> programs = getLiveActivity().getDataManager().getEpgSource()
					.getEPG(channel, dayOffset);
					if(programs != null)
						adapter.setItems(programs);
					if(dayOffset == 0)
					{
						updatePlayingIndex();
					}
				}
				if(dayOffset != 0)
					list.requestFocus();
			}
		}
		else if(type == 5)
		{
			// For type 5, the existing rows are rebound without reloading the EPG.
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Single column of nine 1x1 cells. Even rows get the darker 0xC5 alpha black and odd rows the
	 * lighter 0xA0 alpha black.
	 */
	private class BGItemAdapter extends WeightGridLayout.WeightGridAdapter
	{
		@Override public int getCount() { return 9; }
		@Override public Object getItem(int position) { return position; }
		@Override public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(convertView == null)
			{
				TextView tv = new TextView(parent.getContext());
				tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				convertView = tv;
			}
			if(position % 2 == 0)
				convertView.setBackgroundColor(Color.parseColor("#C5000000"));
			else
				convertView.setBackgroundColor(Color.parseColor("#A0000000"));
			return convertView;
		}

		@Override public int getChildXSize(int position) { return 1; }
		@Override public int getChildYSize(int position) { return 1; }
		@Override public int getXSize() { return 1; }
		@Override public int getYSize() { return 9; }
		@Override public int getXSpace() { return 0; }
		@Override public int getYSpace() { return 0; }
	}
	
	class ItemAdapter extends ArrayLoopWeightGridAdapter<AbsEPGEvent>implements View.OnClickListener, View.OnFocusChangeListener
	{
		public ItemAdapter(int displaySize, WeightGridLayout layout) 
		{
			super(displaySize, layout);
			setOrientation(ORIENTATION_VERTICAL);
			// Looping is off, so scrolling stops at the first and last events.
			setEnableLoop(false);
		}

		/**
		 * 节目是否已停止 或正在播放
		 * @return -1,停止,1,未播放,0,正在播放
		 */
		int getEventStatus(AbsEPGEvent e) {
			// A merged group counts as airing if any member airs now. Otherwise it falls back to
			// its own times, which are those of its first member. An event whose start or end
			// equals the current time is reported as airing (0).
			long current = TimeHelper.currentTime();
			if(e instanceof MergedEPGEvent){ //合并的特殊选项
				MergedEPGEvent me = (MergedEPGEvent)e;
				for (AbsEPGEvent ee : me.list) {
					if(ee.getStartTime() < current && ee.getEndTime() > current)
						return 0;
				}
			}
			if(e.getEndTime() < current)//已停止过时
				return -1;
			if(e.getStartTime() > current) //未播放
				return  1;
			return 0;
		}

		/**
		 * Rows are reused, so the icon and playing views are reset first. The row is then coloured
		 * and filled according to the event's status.
		 */
		@Override
		public void bindData(View convertView, int position) 
		{
			final TextView name = (TextView)convertView.findViewById(R.id.name);
			final TextView time = (TextView)convertView.findViewById(tvkit.item.R.id.time);
			final TextView icon = (TextView)convertView.findViewById(tvkit.item.R.id.icon);
			final TextView state = (TextView)convertView.findViewById(R.id.state);
			final ImageView playing = (ImageView)convertView.findViewById(R.id.playing_icon);
			icon.setVisibility(View.VISIBLE);
			playing.setVisibility(View.GONE);

			ThemeManager.Theme theme = ThemeManager.mainTheme;
			int textFocusColor = theme.primaryTextFocusColor;
			int textNormalColor = theme.primaryFocusColor;
			icon.setTextColor(ResUtils.getColorList(textFocusColor, textNormalColor));
			final AbsEPGEvent item = getItem(position);
			int playStatus = getEventStatus(item);
			boolean isMergedEvent=item instanceof MergedEPGEvent;
			Log.i(TAG,"isMergedEvent:"+isMergedEvent);
			name.setText(item.getName());

			// Group rows show no time range, because they span several members.
			if(isMergedEvent){//选项相同的节目合并在同一时间段
				time.setText("");
			}
			else{
			time.setText(TimeHelper.getHourTime(item.getStartTime())+"\n"+
					TimeHelper.getHourTime(item.getEndTime()));
			}

			icon.setText("");
			int focusColor = theme.primaryFocusColor;
			if(position%2 == 0)
				convertView.setBackgroundDrawable(ResUtils.getDrawableList(focusColor, 0));
			else
				convertView.setBackgroundDrawable(ResUtils.getDrawableList(focusColor, 0));
			/*展开的子项标题处理[前置空格，大号字]*/
			if(expandItemList != null&&expandItemList.size()>0){
				// Members of an expanded group are indented with four spaces and drawn at 24dp so
				// they read as children of the group row.
				for (MergedEPGEvent e : expandItemList) {
					if(e.list.contains(item)){
						name.setText("    "+name.getText());
						name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
					}
				}
			}


			/* 节目单状态*/
			if(playStatus == 0 )//正在播放
			{
				// Elapsed share of the duration. For example, an event that started 30 minutes
				// into a 60 minute slot gives 50.
				int progress = (int)((TimeHelper.currentTime() - item.getStartTime())*100/item.getDuration());
				name.setTextColor(ResUtils.getColorList(textFocusColor, textNormalColor));
				icon.setVisibility(View.GONE);
				playing.setVisibility(View.VISIBLE);
				// Only single events get the progress background and the percentage text; an
				// airing group row shows just the playing icon.
				if(!isMergedEvent){
					convertView.setBackgroundDrawable(ResUtils.getDrawableList(
							new ColorDrawable(focusColor),
							ProgressShape.createDrawable(progress, Color.argb(76, Color.red(focusColor), Color.green(focusColor), Color.blue(focusColor)))));
				
					time.setTextColor(ResUtils.getColorList(textFocusColor, textNormalColor));
					time.setText(progress + "%");
					icon.setVisibility(View.GONE);
					playing.setVisibility(View.VISIBLE);
				}
			
			}
			else if(playStatus == -1){
				name.setTextColor(ResUtils.getColorList(textFocusColor,Color.parseColor("#8B8B8B")));
				time.setTextColor(ResUtils.getColorList(textFocusColor,Color.parseColor("#8B8B8B")));
			}
			else
			{
				name.setTextColor(ResUtils.getColorList(textFocusColor,Color.parseColor("#FFFFFF")));
				time.setTextColor(ResUtils.getColorList(textFocusColor,Color.parseColor("#FFFFFF")));
				// A booked future event shows the booking glyph. When its row has focus, the time
				// and icon are swapped for the state label.
				if(!isMergedEvent&& //合并节目不可以预定
						bds.isEventBooked(item.getChannelId(), item.getStartTime()))
				{
					icon.setText("\u4e9c");
					if(convertView.hasFocus()){
						time.setVisibility(View.GONE);
						icon.setVisibility(View.GONE);
						state.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					icon.setText("");
					time.setVisibility(View.VISIBLE);
					icon.setVisibility(View.VISIBLE);
					state.setVisibility(View.GONE);
				}
			}

			// Replaces the listener set in createView but still delegates to it, and also sets
			// name as selected only while the row is focused.
			convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					ItemAdapter.this.onFocusChange(v, hasFocus);
					if(hasFocus){
						name.setSelected(true);//开启跑马灯特效 [name.setEllipsize(TextUtils.TruncateAt.MARQUEE);配合设置生效]
					}else{
						name.setSelected(false);
					}
				}
			});
			int dp15 = StbApp.dp2px(15);
			convertView.setPadding(dp15, dp15, dp15, dp15);
			
			// onClick and onFocusChange read the event back from this tag.
			convertView.setTag(item);
		}
		
		/**
		 * The group most recently expanded. collapse removes its members when focus moves outside
		 * them.
		 */
		MergedEPGEvent expandItems = null;
		@Override
		public void setItems(Collection<AbsEPGEvent> items)
		{
			// A new list drops the pending expansion before grouping.
			expandItems = null;
			super.setItems(mergeSimilarEvents(items));
		}
	
		@Override
		public void setOffset(int offset)
		{
			// Keeps a full window of rows. For example, with 20 items the offset stays in 0..11.
			// With fewer than 9 items, the upper bound is negative, so the offset becomes 0.
			super.setOffset(Math.max(0, Math.min(items.size() - displaySize, offset)));
		}
		
		@Override
		public int getOffset()
		{
			return offset;
		}
		
		public int getRealCount()
		{ return items != null ? items.size() : 0; }
		
		/**
		 * Returns the first airing index, or -1. An airing group is found before its expanded
		 * members because it comes first.
		 */
		public int getPlayingItemIndex()
		{
			int idx = -1;
			for(int i = 0; i < items.size(); i ++)
			{
				AbsEPGEvent e =  items.get(i);
				if(getEventStatus(e) == 0 )
				{
					idx =  i;
					break;
				}
			}
			return idx;
		}
		
		private Collection<AbsEPGEvent> mergeSimilarEvents(Collection<AbsEPGEvent> items)
		{
			// LinkedHashMap keeps each trimmed name at its first appearance, so later same-named
			// events are pulled up to it. For example, News(1), Drama, News(2) becomes one News
			// group followed by Drama.
			Map<String, List<AbsEPGEvent>> map = new LinkedHashMap<>();
			for(AbsEPGEvent e : items)
			{
				String key = trimName(e.getName());
				List<AbsEPGEvent> list = map.get(key);
				if(list == null) 
					map.put(key, list = new ArrayList<AbsEPGEvent>());
				list.add(e);
			}
			
			List<AbsEPGEvent> newList = new ArrayList<>();
			Iterator<Map.Entry<String, List<AbsEPGEvent>>> it = map.entrySet().iterator();
			while(it.hasNext())
			{
				Log.i(TAG,"mergimg");
				Map.Entry<String, List<AbsEPGEvent>> entry =  it.next();
				// Single events pass through unchanged; two or more events sharing a name become
				// one MergedEPGEvent.
				if(entry.getValue().size() == 1)
					newList.add(entry.getValue().get(0));
				else if(entry.getValue().size() > 1)
					newList.add(new MergedEPGEvent(entry.getKey(), entry.getValue()));
			}
			Log.i(TAG, "after mergeSimilarEvents size:"+newList.size());
			return newList;
		}
		
		/** 去掉尾部括号内的内容 */
		private String trimName(String name)
		{
			// Cuts at the first '(' and trims the rest, so "Show (2)" gives "Show". Names without
			// '(' are returned untrimmed.
			int idx = name.indexOf('(');
			return idx != -1 ? name.substring(0, idx).trim() : name;
		}

		@Override
		public View createView(ViewGroup parent, int position) 
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_item_homed_epg_event, parent, false);
			ChannelIcon.applyTypeface(((TextView)v.findViewById(tvkit.item.R.id.icon)));
			// Both listeners are the adapter itself, and bindData later wraps the focus listener.
			v.setOnFocusChangeListener(this);
			v.setOnClickListener(this);
			return v;
		}
		
		@Override
		public void onClick(View v) 
		{
			// MergedEPGEvent is tested first because it is also an AbsEPGEvent.
			if(v.getTag() instanceof MergedEPGEvent)
			{
				MergedEPGEvent me = (MergedEPGEvent)v.getTag();
				expand(me, v);//扩展同一时间段节目或折叠区域
			}
			else if(v.getTag() instanceof AbsEPGEvent)
			{

				final AbsEPGEvent event =  (AbsEPGEvent)v.getTag();
				long current = TimeHelper.currentTime();
				if(event.getEndTime() < current)//已播放
				{
					// Sets the Constant.LOOSE_LIVE_PLAYER flag, then opens the past event through
					// the business source.
					Constant.LOOSE_LIVE_PLAYER = true;
					getLiveActivity().getDataManager().getBusinessSource().openBtvEvent(event);
				}
				else if(event.getStartTime() > current)//未播放节目开启或关闭预约
				{
					// A booking at the same start time on any channel. If it is not this event,
					// the user is asked before it is replaced.
					AbsEPGEvent book = bds.getBookedEvent(event.getStartTime());
					if(bds.isEventBooked(event.getChannelId(), event.getStartTime())) {
						bds.deleteBookedEvent(event.getStartTime());
						notifyDataSetChanged();
					}else if(book != null) {
						String info = String.format(StringConfig.sAlreadyBooked, book.getName());
						DialogUtils.DialogClickListener click_listener = new DialogUtils.DialogClickListener() {
							@Override
							public void onClickYes() {
								getLiveActivity().getDataManager().getBusinessSource().deleteBookedEvent(event.getStartTime());
								getLiveActivity().getDataManager().getBusinessSource().bookEvent(sm.getPlayChannel(), event);//预约

							}

							@Override
							public void onClickNo() {
							}

						};
						DialogUtils.showDialog(getActivity(), info, click_listener);
					}
					else if(bds.bookEvent(sm.getPlayChannel(), event)) {
						notifyDataSetChanged();
					} else {
						getLiveActivity().showMessage("预约失败");
					}
				}
				else
				{
					// The current event starts shift play.
					getLiveActivity().startShiftPlayByMode(-1L, 1);
				}
			}
			
		}
		
		/**
		 * Toggles a group. A collapse removes its members. An expansion first adjusts scrolling,
		 * then inserts the members right after the group row.
		 */
		public void expand(MergedEPGEvent me, View v)
		{
			int index = items.indexOf(me);
			Log.i(TAG, "expand index:" + index + ", items size=" + items.size() + ", child size:" + me.list.size());
			if(expandItemList!=null) {
				// A group already in the list was expanded, so this click collapses it.
				if(expandItemList.contains(me)) { //点击折叠 说明刚展开过
					items.removeAll(me.list);
					expandItems = null;
					expandItemList.remove(me);
				}
				else{//点击展开
					// With more than a window of items, the list scrolls down one row. With
					// exactly a window and the group last, the offset moves by one. Shorter lists
					// adjust the focus position instead.
					if(items.size() > displaySize)
						list.arrowScroll(View.FOCUS_DOWN);
					else if(items.size() == displaySize && index == items.size() - 1)
						offset ++;
					else
						list.setPopulateFocusOffset(1); //针对于children少于window的大小的特例，做了一个偏移修正
				
					// For example, [A, G, B] with G holding two members becomes [A, G, m1, m2, B].
					if(index == items.size() - 1)
						items.addAll(me.list);
					else
						items.addAll(index+1, me.list);
					expandItems = me;
					expandItemList.add(me);
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Removes the pending group's members after the current focus change has finished, and
		 * repairs the offset.
		 */
		public void collapse(final AbsEPGEvent event)
		{
			list.post(new Runnable() {
				@Override
				public void run() {
					if(expandItems != null)
					{
						items.removeAll(expandItems.list);
						// When focus lands outside the group, the offset shifts back by the number
						// of removed rows. For example, offset 5 with 3 members becomes 2.
						if(event != expandItems)
						{
							if(offset < expandItems.list.size())
							{
								list.setPopulateFocusOffset(offset  - expandItems.list.size());
							}
							offset = Math.max(0, offset - expandItems.list.size());
						}
						else
						{
							// Focusing the group row itself keeps the offset, and only moves focus
							// when the list is now shorter than a window.
							if(offset > 0 && items.size() < displaySize)
							{
								list.setPopulateFocusOffset(offset);
							}
						}
						// Same clamp as setOffset, applied after rows were removed.
						offset = Math.max(0, Math.min(offset, (items.size() - displaySize)));
						expandItems = null;
						notifyDataSetChanged();
					}
				}
			});
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			final AbsEPGEvent event =  (AbsEPGEvent)v.getTag();
			if(hasFocus)
			{
				// The group row is not in its own member list, so focusing it also calls collapse,
				// which takes the group branch there.
				if(expandItems != null && !expandItems.list.contains(event))
					collapse(event);
			}

			TextView time = ((TextView)v.findViewById(tvkit.item.R.id.time));
			TextView icon = ((TextView)v.findViewById(tvkit.item.R.id.icon));
			TextView state = ((TextView)v.findViewById(R.id.state));//预约字体

			int playState = getEventStatus(event);
			boolean isMergedEvent=event instanceof MergedEPGEvent;
			// Same label swap as in bindData, switched here on focus so only the focused booked
			// row shows the state label.
			if(playState == 1 &&!isMergedEvent && bds.isEventBooked(event.getChannelId(), event.getStartTime()))
			{
				if(hasFocus ){//显示预约字体
					time.setVisibility(View.GONE);
					icon.setVisibility(View.GONE);
					state.setVisibility(View.VISIBLE);
				}else {
					time.setVisibility(View.VISIBLE);
					icon.setVisibility(View.VISIBLE);
					state.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Stands for two or more same-named events as one row. Its channel and times come from the
	 * first member, and its event id is the trimmed name.
	 */
	class MergedEPGEvent extends AbsEPGEvent
	{
		List<AbsEPGEvent> list;
		String name;
		String displayName;
		private static final long serialVersionUID = -692656151799707141L;
		public MergedEPGEvent(String name, List<AbsEPGEvent> list)
		{
			this.list = list;
			this.name = name;
			this.displayName = name;
			// The display name gets the parenthesized text of the first and last members. For
			// example, members "(1)" and "(3)" give "News (1 - 3)". If either is missing, the bare
			// name is used.
			String first = getIdx(list.get(0));
			String last = getIdx(list.get(list.size() -1));
			if(first != null && last != null)
				displayName += " (" + first + " - " + last + ")";
		}
		
		/**
		 * Returns the text between the first '(' and the first ')', or null when ')' does not come
		 * after '('.
		 */
		String getIdx(AbsEPGEvent e)  {
			String n = e.getName();
			int start = n.indexOf('(');
			int end = n.indexOf(')');
			if(end > start)
				return n.substring(start + 1, end);
			return null;
		}
		
		@Override
		public String getChannelId() {
			return list.get(0).getChannelId();
		}

		@Override
		public String getEventId() {
			return name;
		}

		@Override
		public String getName() {
			return displayName;
		}

		@Override
		public long getStartTime() {
			return list.get(0).getStartTime();
		}

		@Override
		public long getEndTime() {
			return list.get(0).getEndTime();
		}
	}
}
