/*
 * Shows a single page with three linked lists: channels, day offsets counting back from today, and
 * the already-ended events of the chosen channel on the chosen day. The three inner grid adapters
 * share the outer fields currentChnl, dateOffset and currentEvent. Moving focus onto a channel or
 * date row changes that state and calls updateEvents, which requests one day of events
 * asynchronously. The response keeps only ended events that the configured regex does not exclude,
 * and it is dropped if the selection changed while it was loading. initViews picks the starting
 * channel and day, initEventFocus focuses a requested event once, and clicking an event starts the
 * player unless a check or hook stops it.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Pager with one page whose fields hold the selection state read and written by ChnlAdapter,
 * DateAdapter, EventAdapter and the async response handler in updateEvents.
 */
public class ListChannelDateEventPagerAdapter extends PagerAdapter {
	final static String TAG = ListChannelDateEventPagerAdapter.class.getSimpleName();
	ServiceHelper mHelper;
	List<Channel> channelList;
	/**
	 * Null means no channel is preselected; otherwise matchChannelId splits it on commas and tests
	 * each id against a channel.
	 */
	String initChannelId;
	/**
	 * Compared with equals against chnl_name, as a second way to preselect a channel.
	 */
	public String initChannelName;
	String initEventName;
	long initStartTime;
	String label;
	String labelName;
	
	/**
	 * Seconds, compared with event start/end times and with TimeHelper.startWithDay(...) / 1000;
	 * zero means no range.
	 */
	long initRangeStart, initRangeEnd;
	/**
	 * Half-width in minutes of the fuzzy time window, 60 unless the config option overrides it.
	 */
	int fuzzRange = BusinessConfig.getExtNumOption("btv.list.fuzz_range", 60).intValue();
	/**
	 * Days before today, 0 being today; it picks the selected date row and the request window in
	 * updateEvents.
	 */
	int dateOffset;
	/**
	 * Both current fields are compared by reference against list items to mark the selected row.
	 */
	Channel currentChnl;
	Event currentEvent;
	
	WeightGridLayout chnlList, dateList, eventList;
	View chnlArrow, dateArrow, eventDownArrow;
	ImageView eventUpArrow;
	TextView eventTips;
	/**
	 * Time-of-day text; when set, fuzzMin holds it as minutes after midnight and initEventFocus
	 * builds a search window around it.
	 */
	String fuzzStart;
	int fuzzMin;//分钟数
	
	/**
	 * These hold 15dp and 25dp in pixels and serve as row spacing in getYSpace.
	 */
	int dp20 = SysUtils.dp2px(15);
	int dp30 = SysUtils.dp2px(25);
	
	/**
	 * Only stores values; no view exists until instantiateItem calls initViews.
	 */
	public ListChannelDateEventPagerAdapter(ServiceHelper helper, List<Channel> channels, long initChannelId, String initEventName, long initStartTime, String label, String labelName) {
		this.mHelper = helper;
		this.channelList = channels;
		// A non-positive id is stored as null, so initViews preselects the first channel unless
		// initChannelName is set.
		this.initChannelId = initChannelId > 0 ? initChannelId + "" : null;
		this.initEventName = initEventName;
		this.initStartTime = initStartTime;
		// String concatenation turns a null label into the text "null".
		this.label = label + "";
		this.labelName = labelName;
		
		Log.d(TAG, "mChannelId = " + initChannelId + ", eventName = " + initEventName + ", startTime = " + initStartTime+" ,label :"+label+" ,labelName :"+labelName);
	}
	
	/**
	 * Leaves initEventName null and initStartTime 0, so only the channel is preselected and no
	 * event is focused.
	 */
	public ListChannelDateEventPagerAdapter(ServiceHelper helper, List<Channel> channels, long initChannelId, String label, String labelName) {
		this.mHelper = helper;
		this.channelList = channels;
		this.initChannelId = initChannelId > 0 ? initChannelId + "" : null;
		this.label = label + "";
		this.labelName = labelName;
	}
	
	@Override
	public int getCount() {
		// Exactly one page holds all three lists.
		return 1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching so initViews can configure and bind the grids before the page
		// is added at index 0.
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.search_btv_channel_date_event_list, container, false);
		initViews(view);
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Binds the three grids, applies the alternate layout when sBtvListStyle is 1, then chooses
	 * the starting channel and day and starts the first event load. The channel and date adapters
	 * are set before updateEvents so the response handler and initEventFocus can use them.
	 */
	private void initViews(View view) {
		chnlList = (WeightGridLayout)view.findViewById(R.id.chnl_list);
		dateList = (WeightGridLayout)view.findViewById(R.id.date_list);
		eventList = (WeightGridLayout)view.findViewById(R.id.event_list);
		chnlList.setPopulateOptimization(true);
		dateList.setPopulateOptimization(true);
		eventList.setPopulateOptimization(true);
		chnlList.setFocusable(true);
		dateList.setFocusable(true);
		chnlList.setFocusOnSelectedChildFirst(true);
		dateList.setFocusOnSelectedChildFirst(true);
		chnlArrow = view.findViewById(R.id.chnl_arrow);
		dateArrow = view.findViewById(R.id.date_arrow);
		eventTips = (TextView)view.findViewById(R.id.event_tips);
		eventDownArrow = view.findViewById(R.id.event_down_arrow);
		// Hidden until EventAdapter.bindData decides whether more events lie below.
		eventDownArrow.setVisibility(View.INVISIBLE);
		// Style 1 removes the bottom margin, resizes the lists, restyles their backgrounds and
		// padding, and adds an up arrow over the event list.
		if (BusinessConfig.sBtvListStyle == 1) {
			LinearLayout contentWrapper = (LinearLayout)view.findViewById(R.id.content_wrapper);
			FrameLayout.LayoutParams wfl = (FrameLayout.LayoutParams)contentWrapper.getLayoutParams();
			wfl.bottomMargin = 0;
			contentWrapper.setLayoutParams(wfl);
			
			LinearLayout.LayoutParams lfl = (LinearLayout.LayoutParams)(chnlList.getLayoutParams());
			lfl.width = (int)SysUtils.dp2px(293.3f);
			chnlList.setLayoutParams(lfl);
			
			chnlList.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.white_6));
			dateList.setBackgroundDrawable(view.getContext().getResources().getDrawable(R.drawable.white_8));
			chnlList.setPadding(0, SysUtils.dp2px(16), 0, SysUtils.dp2px(16));
			dateList.setPadding(0, SysUtils.dp2px(16), 0, SysUtils.dp2px(16));
			eventList.setPadding(0, SysUtils.dp2px(16), 0, 0);
			eventList.setClipChildren(false);
			eventList.setClipToPadding(false);
			chnlArrow.setVisibility(View.GONE);
			
			lfl = (LinearLayout.LayoutParams)(dateList.getLayoutParams());
			lfl.width = SysUtils.dp2px(233);
			dateList.setLayoutParams(lfl);
			
			// The theme may supply an image for the date arrow; without one the view keeps what
			// the layout gives it.
			ThemeManager.ImageItem item = ThemeManager.mainTheme.getImgFile("btv_date_arrow");
			Log.i(TAG, "btv_date_arrow = " + item);
			if (item != null) {
				ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(dateArrow.getContext());
				BaseImageFetchTask task = fetcher.getBaseTask(item.url);
				fetcher.loadImage(task, dateArrow);
			}
			lfl = (LinearLayout.LayoutParams)(dateArrow.getLayoutParams());
			lfl.rightMargin = SysUtils.dp2px(8);
			lfl.topMargin = (int)SysUtils.dp2px(46.3f);
			dateArrow.setLayoutParams(lfl);
			
			lfl = (LinearLayout.LayoutParams)(eventList.getLayoutParams());
			lfl.height = SysUtils.dp2px(715);
			eventList.setLayoutParams(lfl);
			// This arrow exists only in style 1, and only the style-1 branch of
			// EventAdapter.bindData touches it.
			eventUpArrow = new ImageView(view.getContext());
			eventUpArrow.setVisibility(View.INVISIBLE);
			wfl = new FrameLayout.LayoutParams(SysUtils.dp2px(430), SysUtils.dp2px(11));
			wfl.gravity = Gravity.RIGHT | Gravity.TOP;
			eventUpArrow.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.btv_event_up_shape));
			((ViewGroup)view).addView(eventUpArrow, wfl);
		}
		
		// With no channels the grids get no adapters and no request is sent.
		if (channelList == null || channelList.size() <= 0)
			return;
		currentChnl = channelList.get(0);
		dateOffset = 0;
		// initRangeStart takes priority over initStartTime when choosing the starting day.
		long tStart = initRangeStart > 0 ? initRangeStart : initStartTime;
		if (tStart > 0) {
			long startTime;
			// Finds the first day, going back from today, whose start is not after tStart.
			// Example: a start time from yesterday fails for i = 0 and passes for i = 1, so
			// dateOffset is 1; anything older than six days leaves it at 0.
			for (int i = 0; i < 7; i ++) {
				startTime = TimeHelper.startWithDay(-i) / 1000;
				if (tStart >= startTime) {
					dateOffset = i;
					break;
				}
			}
			Log.d(TAG, "tStart = " + tStart + ", dateOffset = " + dateOffset + ", initRangeStart = " + initRangeStart);
		} else if (!TextUtils.isEmpty(fuzzStart)) {
			Calendar cal = TimeHelper.currentCal();
			fuzzMin = TimeHelper.parseHM(fuzzStart);
			int dayMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			Log.d(TAG, "fuzzStart = " + fuzzStart + ", fuzzMin = " + fuzzMin + ", dayMin = " + dayMin + ", fuzzRange = " + fuzzRange);
			if (dayMin - fuzzMin < -fuzzRange)
				dateOffset = 1;
		}
		// Seven visible channel rows in style 1, eight otherwise.
		ChnlAdapter chnlAdapter = new ChnlAdapter(BusinessConfig.sBtvListStyle == 1 ? 7 : 8);
		// The first channel matching either the id list or the exact name becomes current, and the
		// adapter is given 4 as that item's offset.
		if (initChannelId != null || initChannelName != null) {
			for (Channel channel : channelList) {
				if (matchChannelId(initChannelId, channel) || (initChannelName != null && initChannelName.equals(channel.chnl_name))) {
					currentChnl = channel;
					chnlAdapter.setOffsetForItem(channel, 4);
					break;
				}
			}
		}
		chnlList.setAdapter(chnlAdapter);
		dateList.setAdapter(new DateAdapter(7));
		updateEvents();
		// Focus goes to the channel list only when a channel was asked for.
		if (initChannelId != null || initChannelName != null)
			chnlList.requestFocus();
	}
	
	/**
	 * Returns true when any comma-separated id equals the channel's numeric id, original_id or
	 * org_ip_chnl_id; an empty or null list returns false.
	 */
	private boolean matchChannelId(String channelIds, Channel channel) {
		if (TextUtils.isEmpty(channelIds))
			return false;
		String[] ids = channelIds.split(",");
		for (String id : ids) {
			if (!(TextUtils.equals(id, channel.chnl_id + "")
					|| TextUtils.equals(id, channel.original_id)
					|| TextUtils.equals(id, channel.org_ip_chnl_id))) {
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Requests the events of currentChnl for the day dateOffset days back and binds the result to
	 * eventList from the callback. It may be called again before an earlier response arrives, so
	 * the channel and offset are captured here for a staleness check.
	 */
	private void updateEvents() {
		// Snapshots taken at request time; the callback compares them with the live fields.
		final Channel loadingChannel = currentChnl; 
		final int loadingOffset = dateOffset;
		// Day start in seconds; the end parameter is start + 86399, the last second of that day.
		long start = TimeHelper.startWithDay(-dateOffset) / 1000;
		Log.d(TAG, "updateEvents channel=" + currentChnl.chnl_name + ", offset=" + dateOffset);
		
		String url = HomedAPI.MEDIA_EVENT_GET_LIST;
		RequestParams req = HomedDataManager.getRequestParams();
		req.put("chnlid", currentChnl.getHomedId());
		String originId = currentChnl.getOriginalVodId();
		// Channels with an original VOD id also send that id and their record type.
		if (!TextUtils.isEmpty(originId)) {
			req.put("originalid", originId);
			req.put("recordtype", currentChnl.have_record_type);
		}
		req.put("starttime", start + "");
		req.put("endtime", (start + 60 * 60 * 24 - 1) + "");
		req.put("repat", "1");
		req.put("pageidx", "1");
		req.put("pagenum", "300");
		req.put("postersize", PosterSizeConfig.mapReqs(BusinessConfig.sListPosterDefaultImg, BusinessConfig.sListPosterDefaultHorizontalImg));
		req.put("sortby", "4");
		req.put("vcontrol", "2");
		
		// The helper is shared, so serializer and root URL are set on every call just before
		// callServiceAsync.
		mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		mHelper.setRootUrl(url);
		mHelper.callServiceAsync(eventList.getContext(), req, RespEventList.class, new ServiceHelper.ResponseHandlerT<RespEventList>() {
			@Override
			public void onResponse(boolean bSuc, RespEventList list) {
				// On a null response or non-zero ret the event list is emptied and the tip hidden,
				// without the staleness check used on success.
				if (list == null || list.ret != 0) {
					EventAdapter adapter = (EventAdapter)eventList.getAdapter();
					if (adapter == null) {
						adapter = new EventAdapter(8);
						adapter.setItems(new ArrayList<Event>());
						eventList.setAdapter(adapter);
					} else {
						adapter.setItems(new ArrayList<Event>());
					}
					eventTips.setVisibility(View.INVISIBLE);
				} else if (list.event_list != null) {
					List<Event> valid = new ArrayList<Event>();
					Pattern pattern = null;
					// The filter regex is compiled once per response when configured.
					if (BusinessConfig.sBtvEventFilterRegex != null) {
						pattern = Pattern.compile(BusinessConfig.sBtvEventFilterRegex);
					}
					for (int i = 0; i < list.event_list.size(); i ++) {
						Event event = list.event_list.get(i);
						event.chnl_id = currentChnl.chnl_id;
						// An event is kept when no regex is set, it has no name, or its name does
						// not fully match the regex, and only if end_time (seconds, scaled to ms)
						// is before now. Example: an event ending at 20:00 stays hidden until
						// after 20:00.
						if (pattern == null || event.event_name == null || !pattern.matcher(event.event_name).matches()) {
							if(event.end_time * 1000L < TimeHelper.currentTime()) {
								valid.add(event);
							}
						} else {
							Log.d(TAG, "remove invalid event by pattern " + event.event_name);
						}
					}
					// Reversal happens before initEventFocus, so its name search sees the reversed
					// order.
					if (BusinessConfig.sIsBtvListReverse) {
						Collections.reverse(valid);
					}
					// Drops the result if the user moved to another channel or date while loading,
					// so the list always matches the current selection.
					if (loadingChannel == currentChnl && dateOffset == loadingOffset) {
						EventAdapter adapter = (EventAdapter)eventList.getAdapter();
						if (adapter == null) {
							adapter = new EventAdapter(8);
							adapter.setItems(valid);
							eventList.setAdapter(adapter);
						} else {
							adapter.setItems(valid);
						}
						// The tip shows only when the day had no kept events.
						if(valid.size()>0)
							eventTips.setVisibility(View.INVISIBLE);
						else
							eventTips.setVisibility(View.VISIBLE);
						// An empty list cannot take focus, so focus navigation skips it.
						eventList.setFocusable(valid.size() > 0);
						eventList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						// Runs after every current successful load; the requested values it uses
						// are cleared after their first attempt.
						initEventFocus(valid);
					}
				}
			}
		});
	}
	
	/**
	 * Scrolls to and focuses one requested event: first by name, inside a time range when one is
	 * set, otherwise by exact start time. Each request is cleared after one attempt, except that a
	 * failed fuzzy search on today retries once on yesterday.
	 */
	private void initEventFocus(final List<Event> list) {
		if (!TextUtils.isEmpty(initEventName)) {
			boolean foundMatch = false;
			long rStart = initRangeStart, rEnd = initRangeEnd;
			// A fuzzy start replaces the explicit range with one around fuzzMin on the shown day.
			// Example: fuzzMin 1200 and fuzzRange 60 give dayStart + 68400 to dayStart + 75600.
			if (fuzzStart != null) {
				long dayStart = TimeHelper.startWithDay(-dateOffset) / 1000;
				rStart = dayStart + (fuzzMin - fuzzRange) * 60L;
				rEnd = dayStart + (fuzzMin + fuzzRange) * 60L;
				Log.d(TAG, "fuzzStart = " + fuzzStart + ", rStart = " + rStart + ", rEnd = " + rEnd);
			}
			for (final Event event : list) {
				// Substring match; the first event in list order that passes the range check wins.
				if (event.event_name != null && event.event_name.contains(initEventName)) {
					// Skips events that end before the range or start after its end; with rStart 0
					// no range applies, and with rEnd 0 only the lower bound does.
					if (rStart > 0 && (event.end_time < rStart || (rEnd > 0 && event.start_time > rEnd))) {
						Log.d(TAG, "ignore event outside range event = " + event.start_time + "-" + event.end_time + ", range = " + rStart + "-" + rEnd);
						continue;
					}
					foundMatch = true;
					// Turned off while the grid scrolls to the match and back on by the posted
					// runnable after the row has been focused.
					eventList.setPopulateOptimization(false);
					((EventAdapter)eventList.getAdapter()).setOffsetCenterItem(event);
					// Posted so the child rows for the new offset exist; the row is found by
					// comparing its ItemHolder event with this event by reference.
					eventList.post(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "initEventFocus offset = " + ((EventAdapter)eventList.getAdapter()).getOffset() + ", total  = " + list.size());
							for (int i = 0; i < eventList.getChildCount(); i ++) {
								View gChild = eventList.getChildAt(i);
								if (gChild.getTag() instanceof ItemHolder) {
									ItemHolder holder = (ItemHolder)gChild.getTag();
									if (event == holder.event) {
										boolean ret = gChild.requestFocus();
										Log.i(TAG, "initEventFocus eventName = " + event.event_name + ", focusRet = " + ret);
										if (!ret) {
											Log.d(TAG, "initEventFocus failed, try again " + eventList + ", descendantFocusability = " + eventList.getDescendantFocusability());
											Log.d(TAG, "child focusable = " + gChild.isFocusable() + ", visible = " + gChild.getVisibility() + ", isAttached " + gChild.isAttachedToWindow() + ", " + gChild);
										}
										break;
									}
								}
							}
							eventList.setPopulateOptimization(true);
						}
					});
					Log.d(TAG, "found match " + event.event_name + ", start = " + event.start_time);
					// Clearing the start time stops the start-time block below from moving focus
					// again.
					initStartTime = 0;
					break;
				}
			}
			// The fuzzy search can miss when the event belongs to the other day.
			if (!TextUtils.isEmpty(fuzzStart) && !foundMatch) {
				Log.d(TAG, "fuzzStart = " + fuzzStart + " not match dateOffset = " + dateOffset);
				// Today missed: load yesterday and return, keeping initEventName and fuzzStart so
				// the next response searches again.
				if (dateOffset == 0) {
					dateOffset = 1;
					updateEvents();
					dateList.getAdapter().notifyDataSetChanged();
					return;
				} else if (dateOffset == 1) {
					dateOffset = 0;
					initEventName = null;
					fuzzStart = null;
					updateEvents();
					dateList.getAdapter().notifyDataSetChanged();
				}
			}
			// Any other outcome ends the name search for good.
			initEventName = null;
			fuzzStart = null;
		}
		// Exact start-time match; unlike the name search, the visible children are scanned at
		// once, without posting.
		if (initStartTime > 0) {
			for (Event event : list) {
				if (event.start_time == initStartTime) {
					((EventAdapter)eventList.getAdapter()).setOffsetCenterItem(event);
					for (int i = 0; i < eventList.getChildCount(); i ++) {
						if (eventList.getChildAt(i).getTag() instanceof ItemHolder) {
							long startTime = ((ItemHolder)eventList.getChildAt(i).getTag()).event.start_time;
							if (event.start_time == startTime) {
								Log.i(TAG, "initEventFocus startTime = " + startTime);
								eventList.getChildAt(i).requestFocus();
								break;
							}
						}
					}
					break;
				}
			}
			// Cleared whether or not a match was found.
			initStartTime = 0;
		}
	}
	
	/**
	 * Vertical, non-looping event grid that tracks the focused event and launches playback on
	 * click.
	 */
	class EventAdapter extends ArrayLoopWeightGridAdapter<Event> implements View.OnClickListener, View.OnFocusChangeListener {

		public EventAdapter(int virtualDisplaySize) {
			super(virtualDisplaySize);
			// Style 1 shows one row fewer, so 8 becomes 7.
			if (BusinessConfig.sBtvListStyle == 1) 
				this.virtualDisplaySize = (virtualDisplaySize - 1);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
		}
		
		@Override
		public boolean onUnhandledDirection(int direction) {
			if (direction == View.FOCUS_LEFT) {
				return dateList.requestFocus();
			}
			return super.onUnhandledDirection(direction);
		}
		
		@Override
		public void bindData(View view, int position) {
			ItemHolder holder = (ItemHolder)view.getTag();
			Event event = getItem(position);
			// start_time is in seconds and is scaled to milliseconds for formatting.
			holder.text1.setText(TimeHelper.getHourTime(event.start_time * 1000L) + " ");
			holder.text2.setText(event.event_name);
			// The row of currentEvent, compared by reference, is drawn selected.
			if (event == currentEvent) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
			holder.event = event;
			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);
			if (BusinessConfig.sBtvListStyle == 1) {
				eventDownArrow.setVisibility(View.INVISIBLE);
				// Style 1: rows at positions not below virtualDisplaySize cannot take focus, and
				// the up arrow shows whenever the grid has scrolled (offset > 0).
				view.setFocusable(position < virtualDisplaySize);
				Log.d(TAG, "bindData position="+position + "offset = " + offset);
				eventUpArrow.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
			} else {
				// Otherwise the down arrow shows while events remain below the window. Example: 20
				// events, display size 8, offset 12 gives 20 >= 20, so it is hidden.
				eventDownArrow.setVisibility((offset + getDisplaySize()) >= items.size() ? View.INVISIBLE : View.VISIBLE);
			}
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			// Style 1 rows use their own background, larger text, side margins and an ellipsis on
			// the name.
			if (BusinessConfig.sBtvListStyle == 1) {
				ItemHolder holder = new ItemHolder(parent.getContext(), 2);
				LinearLayout layout = holder.root;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setBackgroundDrawable(layout.getContext().getResources().getDrawable(R.drawable.btv_event_sl));
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.text1.getLayoutParams();
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)holder.text2.getLayoutParams();
				lp.leftMargin = SysUtils.dp2px(40);
				lp2.rightMargin = SysUtils.dp2px(40);
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.6f);
				holder.text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.6f);
				holder.text2.setEllipsize(TruncateAt.END);
				return layout;
			}
			return new ItemHolder(parent.getContext(), 2).root;
		}
		
		@Override
		public int getYSpace() {
			if (BusinessConfig.sBtvListStyle == 1) 
				return (int)SysUtils.dp2px(5.33f);
			return dp20;
		}
		
		@Override
		public void onClick(View v) {
			ItemHolder holder = (ItemHolder)v.getTag();
			Event event = holder.event;
			// With sLiveShiftBtvSupport at 2, a channel whose support_playback is 0 shows a
			// message for 3000 ms and nothing starts.
			if (BusinessConfig.sLiveShiftBtvSupport == 2 && currentChnl != null) {
				if (currentChnl.support_playback == 0) {
					Messager.show(StringConfig.sLiveEpgNoBtv, 3000);
					return;
				}
			}
		    // The label is put in static fields of VideoPlayerActivity before the player starts.
		    VideoPlayerActivity.sLastLabelName=labelName;
		    VideoPlayerActivity.sLastLabel=label+"";
		    LogHelper.i(TAG + " onClick sLastLabelName :" + VideoPlayerActivity.sLastLabelName + " ,sLastLabel :" + VideoPlayerActivity.sLastLabel);
			if (BusinessConfig.sEnableCollectV2) {
				AppICHelper.me.playPa = 13;
			}
			// The 127 call receives the whole event list; a non-null result from the 116 call
			// means the click is handled and no intent is sent.
			StbApp.sApp.mOpApp.commonOp(127, event, currentChnl, "eventList", items);
			if (StbApp.sApp.mOpApp.commonOp(116, event, currentChnl) != null) {
				return;
			}
			// The intent is built from the event's own fields; original_id is added only when
			// present.
			Intent intent = BasePlayerActivity.getStartIntent(v.getContext(), event.event_id+"", "4", event.event_name, event.series_id+"", event.event_idx, event.chnl_id+"", event.idx_type);
			if (event.original_id != null) intent.putExtra("original_id", event.original_id);
			v.getContext().startActivity(intent);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ItemHolder holder = (ItemHolder)v.getTag();
			if (BusinessConfig.sBtvListStyle == 1) {
				if (hasFocus) {
					if (holder.event != currentEvent) {
						currentEvent = holder.event;
						notifyDataSetChanged();
					}
					holder.text2.setMarqueeRepeatLimit(-1);
					holder.text2.setEllipsize(TruncateAt.MARQUEE);
				} else {
					holder.text2.setEllipsize(TruncateAt.END);
				}
			} else {
				if (hasFocus && holder.event != currentEvent) {
					currentEvent = holder.event;
					notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Vertical, non-looping grid of day offsets 0 to sBtvDateRange - 1, shown seven at a time;
	 * focusing a row reloads the events.
	 */
	class DateAdapter extends ArrayLoopWeightGridAdapter<Integer> implements View.OnFocusChangeListener {

		public DateAdapter(int virtualDisplaySize) {
			super(virtualDisplaySize);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
			List<Integer> dates = new ArrayList<Integer>();
			// initViews only searches seven days back when choosing dateOffset, whatever the
			// configured range.
			for (int i = 0; i < BusinessConfig.sBtvDateRange; i++)
				dates.add(i);
			setItems(dates);
		}

		@Override
		public boolean onUnhandledDirection(int direction) {
			if (direction == View.FOCUS_LEFT)
				return chnlList.requestFocus();
			else if (direction == View.FOCUS_RIGHT)
				return eventList.requestFocus();
			else if (super.onUnhandledDirection(direction)) {
				return true;
			} else if (direction == View.FOCUS_DOWN)
				return true;
			return false;
		}

		@Override
		public void bindData(View view, int position) {
			ItemHolder holder = (ItemHolder)view.getTag();
			// This local shadows the field; the comparison unboxes it against the outer
			// dateOffset.
			Integer dateOffset = getItem(position);
			if (dateOffset == ListChannelDateEventPagerAdapter.this.dateOffset) {
				view.setSelected(true);
				// Moves the arrow to the selected row; style 1 subtracts the list's top padding
				// unless the row's top is still 0.
				dateArrow.setTranslationY(BusinessConfig.sBtvListStyle == 1 && view.getTop() != 0 ? view.getTop() - dateList.getPaddingTop() : view.getTop());
			} else {
				view.setSelected(false);
			}
			// The date shown is today minus the offset; DAY_OF_WEEK - SUNDAY gives a weekday index
			// from 0 to 6 into the string array.
			Calendar startCal = TimeHelper.currentCal();
			startCal.add(Calendar.DAY_OF_MONTH, -dateOffset);
			if (BusinessConfig.sBtvListStyle == 1) {
				// Style 1 writes 今天 for offset 0 and 昨天 for offset 1, a weekday for the rest, then
				// the date as MM-dd.
				if (dateOffset == 0) {
					holder.text1.setText("今天");
				} else if (dateOffset == 1) {
					holder.text1.setText("昨天");
				} else {
					holder.text1.setText(view.getResources().getStringArray(R.array.week_7_days_two)[startCal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]);
				}
				holder.text2.setText(String.format("%02d-%02d", startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH)));
			} else {
				// The default style puts MM/dd on top and 今天 or a weekday below.
				holder.text1.setText(String.format("%02d/%02d", startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH)));
				holder.text2.setText(dateOffset == 0 ? "今天" : view.getResources().getStringArray(R.array.week_7_days)[startCal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]);
			}
			
			// Stored so onFocusChange knows which offset this row stands for.
			holder.dateOffset = dateOffset;
			view.setOnFocusChangeListener(this);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			if (BusinessConfig.sBtvListStyle == 1) {
				// Style 1 reuses the horizontal style-0 row, centered, with no background and
				// themed colors.
				ItemHolder numHolder = new ItemHolder(parent.getContext(), 0);
				LinearLayout layout = numHolder.root;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER);
				layout.setBackgroundDrawable(null);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)numHolder.text1.getLayoutParams();
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)numHolder.text2.getLayoutParams();
				lp.width = SysUtils.dp2px(60);
				lp.leftMargin = SysUtils.dp2px(8);
				ThemeManager.Theme theme = ThemeManager.mainTheme;
				numHolder.text1.setTextColor(cn.melsadex.android.res.ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor, theme.primaryTextColor));
				numHolder.text2.setTextColor(cn.melsadex.android.res.ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor, theme.primaryTextColor));
				numHolder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.6f);
				numHolder.text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.6f);
				return layout;
			}
			return new ItemHolder(parent.getContext(), 1).root;
		}
		
		@Override
		public int getYSpace() {
			if (BusinessConfig.sBtvListStyle == 1)
				return 0;
			return dp30;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focusing a different day updates dateOffset, moves the arrow, reloads events and
			// rebinds the selection.
			ItemHolder holder = (ItemHolder)v.getTag();
			if (hasFocus && holder.dateOffset != dateOffset) {
				dateOffset = holder.dateOffset;
				dateArrow.setTranslationY(BusinessConfig.sBtvListStyle == 1 ? v.getTop() - dateList.getPaddingTop() : v.getTop());
				updateEvents();
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds one row in code: a LinearLayout with two texts, tagged with this holder so listeners
	 * and focus code find the bound channel, date offset or event through getTag.
	 */
	class ItemHolder {
		public Channel channel;
		public int dateOffset;
		public Event event;
		public LinearLayout root;
		public TextView text1, text2;

		public ItemHolder(Context context, int style) {
			root = new LinearLayout(context);
			root.setFocusable(true);
			ThemeManager.Theme theme = ThemeManager.mainTheme;
			// Style 1 stacks the two texts vertically; styles 0 and 2 place them side by side.
			root.setOrientation(style == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			root.setGravity(style == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
			root.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor, 0));
			text1 = new TextView(context);
			text1.setTypeface(theme.primaryTypeface);
			// The texts copy the row's state, so their colors follow the row's focus and
			// selection.
			text1.setDuplicateParentStateEnabled(true);
			text1.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffdddddd));
			text2 = new TextView(context);
			text2.setTypeface(theme.primaryTypeface);
			text2.setDuplicateParentStateEnabled(true);
			text2.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffdddddd));
			text2.setSingleLine();
			// A repeat limit of -1 scrolls the marquee without end.
			text2.setEllipsize(TruncateAt.MARQUEE);
			text2.setHorizontallyScrolling(true);
			text2.setMarqueeRepeatLimit(-1);
			text2.setDuplicateParentStateEnabled(true);
			LinearLayout.LayoutParams lf1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lf2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Style 0 is used for channels and style-1 dates, style 1 for default dates and style
			// 2 for events; any other value keeps default sizes and margins.
			switch (style) {
			case 0:
				text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				lf1.width = SysUtils.dp2px(50);
				lf1.leftMargin = SysUtils.dp2px(8);
				lf1.rightMargin = SysUtils.dp2px(4);
				break;
			case 1:
				text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				lf1.topMargin = SysUtils.dp2px(4);
				lf2.topMargin = SysUtils.dp2px(4);
				break;
			case 2:
				text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				lf1.width = SysUtils.dp2px(82);
				lf1.leftMargin = SysUtils.dp2px(8);
				break;
			}
			root.addView(text1, lf1);
			root.addView(text2, lf2);
			root.setTag(this);
		}
	}

	/**
	 * Vertical, non-looping grid over channelList; focusing a row makes it the current channel and
	 * reloads events.
	 */
	class ChnlAdapter extends ArrayLoopWeightGridAdapter<Channel> implements View.OnFocusChangeListener {

		public ChnlAdapter(int virtualDisplaySize) {
			super(virtualDisplaySize);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
			setItems(channelList);
		}

		@Override
		public boolean onUnhandledDirection(int direction) {
			// Right moves to the date list; other directions go to the base class.
			if (direction == View.FOCUS_RIGHT)
				return dateList.requestFocus();
			return super.onUnhandledDirection(direction);
		}

		@Override
		public void bindData(final View view, int position) {
			ItemHolder numHolder = (ItemHolder)view.getTag();
			final Channel channel = getItem(position);
			// With option btv.list.chnl_index at 1 the number is the item's position + 1,
			// otherwise chnl_num; both are padded to three digits, e.g. 7 becomes "007 ".
			if (BusinessConfig.getExtNumOption("btv.list.chnl_index", 0).intValue() == 1) {
				numHolder.text1.setText(String.format("%03d", toItemIndex(position) + 1) + " ");
			} else {
				numHolder.text1.setText(String.format("%03d", channel.chnl_num) + " ");
			}
			numHolder.text2.setText(channel.chnl_name);
			if (channel == currentChnl) {
				view.setSelected(true);
				// Posted because the row's top is only known after layout.
				view.post(new Runnable(){
					@Override
					public void run() {
						chnlArrow.setTranslationY(view.getTop());
					}
				});
			} else {
				view.setSelected(false);
			}
			numHolder.channel = channel;
			view.setOnFocusChangeListener(this);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			// Style 1 rows drop the background, add a left margin and take configured text sizes.
			if (BusinessConfig.sBtvListStyle == 1) {
				ItemHolder holder = new ItemHolder(parent.getContext(), 0);
				LinearLayout layout = holder.root;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setBackgroundDrawable(null);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.text1.getLayoutParams();
				LinearLayout.LayoutParams lp2 =(LinearLayout.LayoutParams)holder.text2.getLayoutParams();
				lp.leftMargin = SysUtils.dp2px(40);
				ThemeManager.Theme theme = ThemeManager.mainTheme;
				holder.text1.setGravity(Gravity.CENTER_VERTICAL);
				holder.text2.setGravity(Gravity.CENTER_VERTICAL);
				holder.text1.setTextColor(cn.melsadex.android.res.ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor, theme.primaryTextColor));
				holder.text2.setTextColor(cn.melsadex.android.res.ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor, theme.primaryTextColor));
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessConfig.getExtNumOption("btv_list.size.chnl_num", 26f).floatValue());
				holder.text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessConfig.getExtNumOption("btv_list.size.chnl_name", 26f).floatValue());
				return layout;
			}
			return new ItemHolder(parent.getContext(), 0).root;
		}
		
		@Override
		public int getYSpace() {
			if (BusinessConfig.sBtvListStyle == 1)
				return 0;
			return dp20;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ItemHolder holder = (ItemHolder)v.getTag();
			if (hasFocus && holder.channel != currentChnl) {
				currentChnl = holder.channel;
				chnlArrow.setTranslationY(v.getTop());
				updateEvents();
				notifyDataSetChanged();
			}
		}
		
	}
}
