/*
 * Holds the views of one portal poster cell, binds a Program or BaseMediaItem to them, and handles
 * focus, click and activation for that cell. The constructor sorts the root view into one of four
 * kinds: IconTextView, HomedProgramView, ItemBinder, or a plain layout whose children are found by
 * id. Every later bind branches on the same kinds. Binding runs bindData → bindDataImpl →
 * bindData(Object,int,boolean) → bindHomedViewImage or layoutBindData. The fields mImageLoaded,
 * bitmapReleased and itemInited decide whether a full rebind, an image-only pass or nothing
 * happens. Channel items can rebind themselves on a handler timer that refreshes their event info
 * over the network, clicks and focus changes feed several tracking paths before launching content,
 * and releaseBitmap returns bitmaps and resets state so the next bind reloads everything.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.search.SearchActivity;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.audio.BgAudioManager;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.voice.TalkbackPlayer;
import com.melsadex.join.homed.stbportal.FontIcon;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.IconTextView;
import com.melsadex.join.homed.stbportal.ui.MediaLayoutLinkImg;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;
import com.melsadex.xiri.XiriScene;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The holder is the focus and click listener of its root view; the static helpers
 * setActivatedView, releaseView and fillViewCommands reach it through View.getTag().
 */
public class ItemHolder implements View.OnClickListener, View.OnFocusChangeListener {	
	/**
	 * Used by getSeriesDisplay for indices longer than 8 characters: sdf when showFullDate is set,
	 * sdf2 otherwise.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	static SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd");
	
	/**
	 * Implemented by root views that bind themselves. The holder calls onItemInit once from its
	 * constructor, bindData on every bind (the flag is true when the data changed or bitmaps were
	 * released), and releaseBitmaps from releaseBitmap.
	 */
	public interface ItemBinder {
		void bindData(Object obj, int index, boolean bindImage);
		void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host);
		void releaseBitmaps();
	}
	
	static final String TAG = ItemHolder.class.getSimpleName();
	
	public ImageView image;
	public ImageView tag;
	public TextView name;
	public TextView score;
	public TextView info;
	public TextView rank;
	
	public View rootView;
	public View channelInfo;	
	public TextView channelIcon;
	public TextView channelText;
	public ProgressBar progress;	
	/**
	 * After any bind at most one of data and mediaItem is non-null; each bind path sets one and
	 * clears the other.
	 */
	public Program data;
	public BaseMediaItem mediaItem;
	public Object obj;
	public boolean mForceSeriesIdx;
	public boolean mForceVideoPoster;
	/**
	 * Poster mode for channel items: 0, 1 or 2. It is set from BusinessConfig.sLivePosterStrategy
	 * or the block's channelposter. Mode 1 selects the live directory in getPosterUrl and clears
	 * the memory cache before loading. Mode 2 turns off the self-refresh timer.
	 */
	public int mUseLivePoster;
	/**
	 * Set true by image fetch listeners when a load reports result 0, or directly for channel-icon
	 * layouts. It is cleared on data change and on release, which tells bindDataImpl whether an
	 * image-only pass is still needed.
	 */
	protected boolean mImageLoaded;
	public List<Program> dataList;
	public ProgramAdapter.AdapterHost adapterHost;
	public ImageFetcher imgFetcher;
	public String label;
	public String labelName;
	public int position;
	public LineEntry lineEntry;
	public RespPatchwalList.BlockItem blockItem;
	public LayoutTemplate layoutTemplate;
	/**
	 * absPosition.cell supplies the cell id for poster lookups and a redirect URL, which onClick
	 * opens before anything else.
	 */
	public ThemeManager.AbsPosition absPosition;
	public boolean isFutureVod;
	public boolean forceImageFocus;//是否强制显示图标焦点为图片而非框
	public HomedProgramView homedProgramView;
	public String blockTitle;
	public long bobStartTime; // 记录Bob开始浏览时间
	/**
	 * Entries are put on activation and removed on deactivation in setActivated, so one pending
	 * start time is kept per program id.
	 */
	private ArrayMap<Long, Long> exposureStartTimeMap = new ArrayMap<>(); // 记录曝光开始浏览id-节目曝光时间
	public int slideshowIndex;// 轮播内item的索引
	public boolean displayFocusIcon = true;// 标识是否能够显示图标焦点
	private String focusSubjectPosition;// 记录一级、二级菜单栏的位置
	private String focusSubjectName;
	private String focusSubjectId;

	/**
	 * itemInited makes adapterHost.onItemInit run once per holder until releaseBitmap resets it.
	 * bitmapReleased makes the next bind count as a data change even when the same object is bound
	 * again.
	 */
	private boolean itemInited = false;
	private boolean bitmapReleased = false;

	/**
	 * The view kind is decided once here. An IconTextView only gets the focus listener and returns
	 * before click wiring. A HomedProgramView gets theme styling, and an ItemBinder initialises
	 * itself. Any other root must be a ViewGroup whose children are looked up by id.
	 */
	public ItemHolder(final ImageFetcher imgFetcher,
			ProgramAdapter.AdapterHost _host, View page) {
		this.imgFetcher = imgFetcher;
		this.adapterHost = _host;
		rootView = page;
		
		if (page instanceof IconTextView) {
			page.setOnFocusChangeListener(this);
			return;
		}
		if (page instanceof HomedProgramView) {
			homedProgramView = (HomedProgramView)page;
			ThemeManager.Theme theme = _host.getTheme();
			homedProgramView.setTheme(theme);
			homedProgramView.mTagMargin = StbApp.dp2px(theme.tagMargin);
			homedProgramView.mCornerRadius = StbApp.dp2px(theme.posterCornerRaiusDp);
			// Without a gradient, the name background is a focused/unfocused color list with 0 as
			// the unfocused color. With a gradient, the theme's poster focus drawable is used when
			// focused and a transparent drawable otherwise.
			if (theme.primaryFocusGradient == null) {
				homedProgramView.setNameBackgroundColor(ResUtils.getColorList(
						theme.posterFocusColor, 0));
			} else {
				homedProgramView.setNameBackgroundDrawable(ResUtils.getDrawableList(theme.getPosterFocusDrawable(0f), new ColorDrawable(Color.TRANSPARENT)));
			}
			homedProgramView.setNameColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextColor));
			homedProgramView.setNameSize(SysUtils.dp2px(theme.textDp24));
			// Nothing in the constructor sets forceImageFocus, so it still holds its default false
			// here and the theme's isImageFocus alone picks name focus mode 0, otherwise 1.
			homedProgramView.setNameFocusMode(forceImageFocus || theme.isImageFocus() ? 0 : 1);
			homedProgramView.mNameOutsideFocusRect = _host.excludeNameFromFocusRect();
			homedProgramView.setTypeface(theme.primaryTypeface);
			// A per-view FocusConfig stored under tag_focus_type overrides the host's focus effect
			// unless its focusEffect is -1.
			FocusConfig fConfig = (FocusConfig)rootView.getTag(R.id.tag_focus_type);
			if (fConfig != null && fConfig.focusEffect != -1) {
				homedProgramView.setFocusEffect(fConfig.focusEffect);
			} else {
				homedProgramView.setFocusEffect(_host.getFocusEffect());
			}
			// With live poster strategy 2, every channel cell starts in mode 2; setLineEntry can
			// still change it per block.
			if (BusinessConfig.sLivePosterStrategy == 2) {
				mUseLivePoster = 2;
				homedProgramView.mLivePoster = mUseLivePoster;
			}
		} else if (page instanceof ItemBinder) {
			((ItemBinder)page).onItemInit(this, _host);
		} else {
			((ViewGroup)page).setClipChildren(false);
			// Children are looked up in several resource packages; any of them may be missing,
			// which is why the optional ones are null-checked below.
			image = (ImageView) page.findViewById(tvkit.item.R.id.image);
			tag = (ImageView) page.findViewById(R.id.tag);
			name = (TextView) page.findViewById(R.id.name); 
			score = (TextView) page.findViewById(com.melsadex.join.ui.ext.R.id.score);
			info = (TextView) page.findViewById(tvkit.item.R.id.info);
			progress = (ProgressBar) page.findViewById(R.id.progress);
			rank = (TextView) page.findViewById(com.melsadex.join.ui.ext.R.id.rank);
			channelInfo = page.findViewById(com.melsadex.join.ui.ext.R.id.channel_info);
			// Optional children start invisible and are shown later by layoutBindData or
			// bindChannelIcon only when the data needs them.
			if (channelInfo != null) {
				channelIcon = (TextView) channelInfo.findViewById(com.melsadex.join.ui.ext.R.id.channel_icon);
				channelText = (TextView) channelInfo.findViewById(com.melsadex.join.ui.ext.R.id.channel_text);
				channelInfo.setVisibility(View.INVISIBLE);
			}
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);
			}
			if (info != null) {
				info.setVisibility(View.INVISIBLE);
			}
			
			// Falls back to ThemeManager.mainTheme when no host is given.
			ThemeManager.Theme theme = _host != null ? _host.getTheme() : ThemeManager.mainTheme;
			if (name != null) {
				name.setBackgroundDrawable(ResUtils.getDrawableList(
							theme.primaryFocusColor, 0));
				name.setTextColor(ResUtils.getColorList(
						theme.primaryTextFocusColor, theme.primaryTextColor));
				name.setTypeface(theme.primaryTypeface);
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			}
			if (score != null) {
				score.setVisibility(View.INVISIBLE);
				score.setTypeface(theme.primaryTypeface);
				score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
				score.setSingleLine();
			}
		}
		// IconTextView roots returned above, so only the other three kinds become clickable
		// through this holder.
		page.setOnFocusChangeListener(this);
		page.setOnClickListener(this);
	}

	/**
	 * For HomedProgramView cells in a mode above 0, replaces the constructor's poster-focus name
	 * styling with the theme's primary focus drawable and text colors.
	 */
	public void afterBindData() {
		if (homedProgramView != null && homedProgramView.mode > 0) {
			final ThemeManager.Theme theme = adapterHost.getTheme();
			homedProgramView.setNameBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0f), new ColorDrawable(Color.TRANSPARENT)));
			homedProgramView.setNameColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
		}
	}
	
	/**
	 * Copies block, template and title from the entry, then derives the channel poster mode.
	 * channelposter 1 gives mUseLivePoster 2, 2 gives 1 and 0 gives 0, while -1 and 3 keep the
	 * current value. Example: channelposter 2 with a template of epg 1 and processbar 1 gives
	 * mUseLivePoster 1 and finally mLivePoster 3.
	 */
	public void setLineEntry(LineEntry _entry) {
		lineEntry = _entry;
		if (_entry != null) {
			blockItem = _entry.blockItem;
			layoutTemplate = _entry.template;
			blockTitle = _entry.title;
		} else {
			blockItem = null;
			layoutTemplate = null;
		}
		// Only ever sets isFutureVod; an entry without flag 2 leaves it as it was.
		if (blockItem != null && blockItem.flag == 2) {
			isFutureVod = true;
		}
		if (homedProgramView != null && blockItem != null && layoutTemplate != null && blockItem.channelposter > -1 && blockItem.channelposter != 3) {
			if (blockItem.channelposter == 1) {
				mUseLivePoster = 2;					
			} else if (blockItem.channelposter == 2) {
				mUseLivePoster = 1;					
			} else {
				mUseLivePoster = 0;
			}			
			homedProgramView.mLivePoster = mUseLivePoster;
		}
		// The template's epg value refines the view's live poster mode. epg 0 gives 5 with
		// processbar 1 and 2 otherwise. Any other value copies medianame, and epg 1 with a defined
		// processbar gives 3 or 4.
		if (homedProgramView != null && mUseLivePoster != 0 && layoutTemplate != null && layoutTemplate.epg != -1) {
			if (layoutTemplate.epg == 0) {
				homedProgramView.mLivePoster = layoutTemplate.processbar == 1 ? 5 : 2;
			} else {
				homedProgramView.medianame = layoutTemplate.medianame;
				if (layoutTemplate.epg == 1 && layoutTemplate.processbar != -1) {
					homedProgramView.mLivePoster = layoutTemplate.processbar == 1 ? 3 : 4;
				}
			}
		}
	}
	
	/**
	 * An image counts as loaded only if a fetch succeeded and releaseBitmap has not run since.
	 */
	public boolean imageLoaded() {
		return !bitmapReleased && mImageLoaded;
	}

	public Drawable getDefaultPoster() {
		return StaticResources.getPosterDefault();
	}

	public void bindData(Program _data, int index) {
		bindDataImpl(_data, index);
	}

	public void bindData(BaseMediaItem _data, int index) {
		bindDataImpl(_data, index);
	}

	private Handler.Callback callback;
	private Handler selfRefreshHandler;
	
	/**
	 * Central bind path for both public bindData overloads. The first bind with a host records the
	 * index and calls adapterHost.onItemInit once. ItemBinder roots always rebind through the
	 * view. Other roots do a full bind when the object or release state changed, an image-only
	 * pass when images are allowed but not yet loaded, and otherwise nothing. Finally the
	 * self-refresh timer is rescheduled or stopped.
	 */
	private void bindDataImpl(Object _data, int index) {
		if (rootView instanceof IconTextView) {
			return;
		}
		if (adapterHost != null && !itemInited) {
			position = index;
			adapterHost.onItemInit(this);
			itemInited = true;
		}
		Program p = null;
		if (_data instanceof Program) {
			p = (Program)_data;
		}
		// Identity comparison. Binding an equal but distinct Program counts as a change, while
		// binding the same instance again does not unless releaseBitmap ran in between.
		boolean isDataChanged = bitmapReleased || data != _data;
		bitmapReleased = false;
		if (rootView instanceof ItemBinder) {
			if (_data instanceof Program) {
				data = (Program)_data;
				mediaItem = null;
			} else if (_data instanceof BaseMediaItem) {
				data = null;
				mediaItem = (BaseMediaItem)_data;
			}
			((ItemBinder)rootView).bindData(_data, index, isDataChanged);
			if (adapterHost != null) {
				adapterHost.bindData(this, index);
			}
			FocusConfig fConfig = (FocusConfig)rootView.getTag(R.id.tag_focus_type);
			// Only when the FocusConfig already has a non-zero zoom. The first '|'-separated image
			// key found in sPosterZoomFactor scales the theme's poster zoom. Example: keys 'a|b'
			// with only b mapped to 1.2 and a theme zoom of 1.1 give 1.32.
			if (fConfig != null && fConfig.zoom != 0 && BusinessConfig.sPosterZoomFactor != null) {
				String imgKey = adapterHost.getImgKey(index);
				if (imgKey != null) {
					String[] keys = imgKey.split("\\|");
					for (String key : keys) {
						Float factor = BusinessConfig.sPosterZoomFactor.get(key);
						if (factor != null) {
							fConfig.zoom = factor * adapterHost.getTheme().posterFocusZoom;
							break;
						}
					}
				}
			}
		} else {
			// A full bind also resets mImageLoaded first, so a successful load listener has to
			// mark it again.
			if (isDataChanged) {
				mImageLoaded = false;
				bindData(_data, index, adapterHost.bindImage());
				position = index;
			} else if (adapterHost.bindImage() && !mImageLoaded) {
				bindImageOnly(_data, index);
				position = index;
			} else {
				Log.d(TAG, "skip bind data data=" + (_data != null ? ((Program)_data).name : "") + ", mImageLoaded = " + mImageLoaded +
						", bindImage=" + adapterHost.bindImage());
			}
		}
		// Runs before _selfRefreshTime is stamped below, so on the first bind of a program
		// calcDelay sees a null time and may schedule for the end of the current event.
		handleSelfRefresh();
		// Stamped only the first time a Program object is bound; updateChannelInfo re-stamps it on
		// every refresh.
		if (p != null && p._selfRefreshTime == null) {
			p._selfRefreshTime = SystemClock.elapsedRealtime();
		}
	}
	
	/**
	 * Schedules one delayed message that calls updateChannelInfo. This happens only for type 1
	 * data whose host enables live refresh, with a positive configured interval and mUseLivePoster
	 * other than 2; otherwise any pending refresh is stopped. An existing handler is reused after
	 * its queue is cleared, so at most one refresh is pending per holder.
	 */
	private void handleSelfRefresh() {
		if (data != null && data.type == 1 && adapterHost != null && adapterHost.enableLiveRefresh() && BusinessConfig.sPortalLiveUpdateInterval > 0 &&
				mUseLivePoster != 2) {
			if (callback == null) {
				callback = new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						if (data != null) {
							updateChannelInfo();
						}
						// Returning false lets the Handler's own handleMessage run as well, per
						// the Handler.Callback contract.
						return false;
					}
				};
				selfRefreshHandler = new WeakRefHandler(callback);
			} else {
				// Clearing the queue before sending keeps repeated binds from stacking several
				// refresh messages.
				selfRefreshHandler.removeCallbacksAndMessages(null);
			}
			selfRefreshHandler.sendEmptyMessageDelayed(0, calcDelay(data));
		} else {
			stopSelfRefresh();
		}
	}
	
	/**
	 * Clears both handler and callback, so the next handleSelfRefresh builds a new pair.
	 */
	private void stopSelfRefresh() {
		if (selfRefreshHandler != null) {
			if (data != null) {
				Log.d(TAG, "stopSelfRefresh " + data.name);
			}
			selfRefreshHandler.removeCallbacksAndMessages(null);
			selfRefreshHandler = null;
			callback = null;
		}
	}
	
	/**
	 * Picks the wait until the next refresh. It starts from sPortalLiveUpdateInterval, may shorten
	 * it to the end of a started event when the _selfRefreshTime condition allows, then caps it at
	 * what is left of the interval since the last refresh. Example: interval 300000 ms, last
	 * refresh 120000 ms ago, event ending in 60000 ms: with the event step applied the result is
	 * 60000, without it 180000.
	 */
	private long calcDelay(Program p) {
		long updateInterval = BusinessConfig.sPortalLiveUpdateInterval;
		long delay = updateInterval;
		long realtime = SystemClock.elapsedRealtime();
		if (p.pf_info != null && p.pf_info.size() > 0) {
			PFInfo pf = p.pf_info.get(0);
			// Event times are seconds, so they are scaled to milliseconds for the wall clock;
			// Math.max(0, ...) turns an already ended event into an immediate refresh instead of a
			// negative delay.
			long endTime = pf.end_time * 1000L;
			long currentTime = System.currentTimeMillis();
			if (pf.start_time * 1000L < currentTime && 
					((p._selfRefreshTime == null) || (p._selfRefreshTime - realtime) > DateUtils.MINUTE_IN_MILLIS)) {
				delay = Math.min(delay, Math.max(0, endTime - currentTime));
			}
		}
		// _selfRefreshTime comes from elapsedRealtime, so this cap is measured on the monotonic
		// clock while the event step uses wall time.
		if (p._selfRefreshTime != null) {
			delay = Math.min(delay, Math.max(0, updateInterval - (realtime - p._selfRefreshTime)));
		}
		Log.d(TAG, "calcDelay name=" + p.name + ", delay = " + delay);
		return delay;
	}
	
	/**
	 * If the first cached event is still running, this only rebinds to refresh the display and
	 * reschedules. Otherwise it requests the channel's event list with pfflag 1. If the reply
	 * belongs to the same program, it replaces pf_info and rebinds.
	 */
	private void updateChannelInfo() {
		if (rootView == null || data == null) {
			return;
		}
		if (data.pf_info != null && data.pf_info.size() > 0) {
			PFInfo pf = data.pf_info.get(0);
			long endTime = pf.end_time * 1000L;
			long currentTime = System.currentTimeMillis();
			if (pf.start_time * 1000L < currentTime && endTime > currentTime) {
				data._selfRefreshTime = SystemClock.elapsedRealtime();
				if (adapterHost != null) {
					bindData(data, position);
				}
				// bindDataImpl also reschedules, but each scheduling clears the handler queue
				// first, so only one message stays pending.
				handleSelfRefresh();
				Log.d(TAG, "updateChannelInfo name=" + data.name + ",pf is still valid only refresh display");
				return;
			}
		}
		Log.d(TAG, "updateChannelInfo name=" + data.name);
		// Captured so the asynchronous reply can tell whether the holder was bound to another
		// program in the meantime.
		final Program loadingData = data;
		// Uses the shared ServiceHelper from HomedDataManager, setting its root URL and serializer
		// just before the call.
		ServiceHelper sHelper = HomedDataManager.sHelper;
		sHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_LIST);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		RequestParams rp = HomedDataManager.getRequestParams();
		rp.put("chnlid", String.valueOf(data.id));
		rp.put("pfflag", "1");
		sHelper.callServiceAsync(rootView.getContext(),
				rp, 
				RespEventList.class, new ServiceHelper.ResponseHandlerT<RespEventList>() {
					@Override
					public void onResponse(boolean result, RespEventList resp) {
						// The refresh time is stamped on every reply, success or not. A failed
						// request therefore waits a full interval before the next try, since
						// calcDelay then sees an elapsed time near zero.
						if (data != null) {
							data._selfRefreshTime = SystemClock.elapsedRealtime();
						}
						if (!result || !resp.isSuccess()) {
							// do nothing
						} else if (loadingData != data || adapterHost == null || resp.event_list == null || resp.event_list.size() <= 0) {
							//data changed or rebind, ignore
						} else {
							// Builds a fresh list rather than editing the old one, copying id,
							// name and times from each event in reply order.
							data.pf_info = new ArrayList<PFInfo>();
							for (Event e : resp.event_list) {
								PFInfo pf = new PFInfo();
								pf.id = e.event_id;
								pf.name = e.event_name;
								pf.start_time = e.start_time;
								pf.end_time = e.end_time;
								data.pf_info.add(pf);
							}
							Log.d(TAG, "updateChannelInfo success name=" + data.name);
							bindData(data, position);
						}
						handleSelfRefresh();
					}
				});
	}

	/**
	 * Clearing data makes handleSelfRefresh take its stop branch, which removes any pending
	 * refresh message.
	 */
	@Override
	protected void finalize() throws Throwable {
		data = null;
		handleSelfRefresh();
		super.finalize();
	}

	/**
	 * Loads only images for data that is already bound. For plain layouts only Program data is
	 * handled; other data types load nothing there.
	 */
	public void bindImageOnly(Object _data, int index) {
		if (homedProgramView != null) {
			bindHomedViewImage(_data, index, true, true);
		} else {
			Program p = _data instanceof Program ? (Program)_data : null;
			if (p != null) {
				layoutBindImage(p, index, true);
			}
		}
	}

	/**
	 * Full bind. It stores the data, adjusts the focus config and fills either the
	 * HomedProgramView or the plain layout. It then calls adapterHost.bindData, applies
	 * mode-specific name size and placeholder, and finally the poster zoom factor. adapterHost
	 * must be non-null, as its theme is read before anything is drawn.
	 */
	public void bindData(Object _data, int index, boolean bindImage) {
		
		if (_data instanceof Program) {
			data = (Program)_data;
			mediaItem = null;
		} else if (_data instanceof BaseMediaItem) {
			data = null;
			mediaItem = (BaseMediaItem)_data;
		} else {
			data = null;
			mediaItem = null;
		}
		adjustFocusConfig();
		final int defaultColor = adapterHost.getTheme().commonItemBgColor;
		if (homedProgramView != null) {
			homedProgramView.displayFocusIcon = displayFocusIcon;
			if (data != null) {
				// SpecialAction entries show their icon drawable over the theme's item background
				// color.
				if (data instanceof SpecialAction) {
					homedProgramView.setDefaultDrawable(new ColorDrawable(defaultColor));
					homedProgramView.setIconPoster(((SpecialAction)data)._iconDrawable);
				} else if (data.type == 1 &&	
						!(mUseLivePoster != 0 && (layoutTemplate == null || layoutTemplate.fullposter != 0))) {
					homedProgramView.setDefaultDrawable(new ColorDrawable(defaultColor));
				} else {
					homedProgramView.setDefaultDrawable(getDefaultPoster());
				}
				Log.d(TAG, "sPosterAbstractDisplay = " + BusinessConfig.sPosterAbstractDisplay + ", name = " + data.name + ", abstract_ = " + data.abstract_ + (layoutTemplate != null ? ", layoutTemplate.abstract_ " + layoutTemplate.abstract_ : "layoutTemplate is null"));
				// Template abstract_ -1 means no override; 2 shows the abstract (1) and any other
				// value hides it (0). Without an override the global setting applies.
				if (layoutTemplate != null && layoutTemplate.abstract_ != -1) {
					homedProgramView.mAbstractDisplay = layoutTemplate.abstract_ == 2 ? 1 : 0;
				} else {
					homedProgramView.mAbstractDisplay = BusinessConfig.sPosterAbstractDisplay;
				}
				Log.d(TAG, "mAbstractDisplay = " + homedProgramView.mAbstractDisplay + ", includeImage = " + bindImage);
				homedProgramView.mForceSeriesIdx = mForceSeriesIdx;
				// Only for BaseLine hosts. An episode that is not its series head (series_id
				// differs from id, more than one episode) forces the series index when the config
				// asks. Text tag type 1 ORs 2 into the program's own internal flag.
				if (adapterHost instanceof BaseLine.BaseLineAdapterHost) {
					if (BusinessConfig.sPortalProgramSeriesSingleToFullPlayer && 
							data.series_total > 1 && data.series_id > 0 && data.series_id != data.id) {
						homedProgramView.mForceSeriesIdx = true;
					}
					if (BusinessConfig.sPortalTextTagType == 1)
						data._internal_flag_ |= 2;
				}
				homedProgramView.setProgram(data);
			} else if (mediaItem != null) {
				homedProgramView.setMediaItem(mediaItem);
			} else {
				homedProgramView.setProgram(null);
				homedProgramView.releaseBitmaps();
			}
			bindHomedViewImage(_data, index, bindImage, false);
		} else if (data != null) {
			layoutBindData(data, index, bindImage);
		}
		// ItemBinder roots get this host callback from bindDataImpl instead; IconTextView roots
		// never get it.
		adapterHost.bindData(this, index);
		if (homedProgramView != null) {
			// Mode 3 uses the larger 28dp name text. Modes 3 and 5 replace any placeholder set
			// above with the plain item color, and mode 5 also receives its index.
			if (homedProgramView.mode == 3) {
				homedProgramView
						.setNameSize(SysUtils.dp2px(adapterHost.getTheme().textDp28));
			}
			if (homedProgramView.mode == 3 || homedProgramView.mode == 5) {
				homedProgramView.setDefaultDrawable(new ColorDrawable(defaultColor));
			}
			if (homedProgramView.mode == 5) {
				homedProgramView.setPosition(index);
			}
		}
		FocusConfig fConfig = (FocusConfig)rootView.getTag(R.id.tag_focus_type);
		if (fConfig != null && fConfig.zoom != 0 && BusinessConfig.sPosterZoomFactor != null) {
			String imgKey = adapterHost.getImgKey(index);
			if (imgKey != null) {
				String[] keys = imgKey.split("\\|");
				for (String key : keys) {
					Float factor = BusinessConfig.sPosterZoomFactor.get(key);
					if (factor != null) {
						fConfig.zoom = factor * adapterHost.getTheme().posterFocusZoom;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Chooses the focus frame drawable by whether a name is shown. It keeps the frame under the
	 * view when the poster is shifted upward (negative top offset). For HomedProgramView in modes
	 * above 0 under a frame-focus theme, the FocusConfig tag is removed entirely, so later lookups
	 * of tag_focus_type get null.
	 */
	public void adjustFocusConfig() {
		if (rootView instanceof IconTextView) {
			return;
		}
		FocusConfig fConfig = (FocusConfig)rootView.getTag(R.id.tag_focus_type);
		if (fConfig != null) {
			fConfig.drawableId = isNameDisplayed() ? R.drawable.portal_f0 : R.drawable.portal_focus_rect;
			if (homedProgramView != null && homedProgramView.mPosterTopOffset < 0) {
				fConfig.onTop = false;
			}
		}
		if (!forceImageFocus && homedProgramView != null &&
			homedProgramView.mode > 0 && !adapterHost.getTheme().isImageFocus()) {
			rootView.setTag(R.id.tag_focus_type, null);
		}
	}

	/**
	 * Chooses the poster source by data kind. A SpecialAction uses its icon file or a poster
	 * directory. A Program uses getPosterUrl plus optional focus and select variants, a
	 * BaseMediaItem uses getImgUrl, and null clears the view. Each main image load sets
	 * mImageLoaded only on result 0. Image keys come from the host as a '|'-separated list, mapped
	 * per item type by PosterSizeConfig.
	 */
	protected void bindHomedViewImage(Object _data, int index, boolean bindImage, boolean unfinishedOnly) {
		final Program p = _data instanceof Program ? (Program)_data : null;
		if (_data instanceof SpecialAction) {
			SpecialAction sa = (SpecialAction)_data;
			if (sa._iconFile != null) {
				// The task is typed 'icon', so the host view receives this drawable under that
				// type rather than as the poster.
				BaseImageFetchTask task = imgFetcher.getBaseTask(sa._iconFile.url);
				task.setDrawableHostType("icon");
				sa._iconFile.setTaskDensity(task);
				task.setListener(new ImageFetchListener() {
					
					@Override
					public void OnComplete(int result) {
						if (result == 0) {
							mImageLoaded = true;
						}
					}
				});
				imgFetcher.loadDrawable(task, homedProgramView);
			} else if (sa._posterDir != null || sa.poster != null) {
				// Mode 4 cells show no poster images at all, so all three drawable slots are
				// cleared.
				if (homedProgramView.mode == 4) {
					homedProgramView.setDrawable(null, null);
					homedProgramView.setFocusDrawable(null);
					homedProgramView.setSelectDrawable(null);
					return ;
				}
				homedProgramView.setDefaultDrawable(getDefaultPoster());
				if (bindImage) {
					String[] imgKey = adapterHost.getImgKey(index).split("\\|");
					imgKey = PosterSizeConfig.mapArray(p.type, imgKey);
					if (imgKey.length > 0) {
						String cellId = getCellId();
						String scaledPic = PosterSizeConfig.getSPPosterUrl(cellId, sa, imgKey);
						// Fallback when no configured URL exists. A _posterDir ending in .jpg is
						// used as the whole URL; otherwise the first key plus '_2.jpg' is
						// appended. Example: dir '/p/' and key '246x138' give '/p/246x138_2.jpg'.
						if (TextUtils.isEmpty(scaledPic) && sa._posterDir != null) {
							if (sa._posterDir.endsWith(".jpg")) {
								scaledPic = sa._posterDir;
							} else {
								scaledPic = sa._posterDir + imgKey[0] + "_2.jpg";
							}
						}
						if (!TextUtils.isEmpty(scaledPic)) {
							BaseImageFetchTask task = imgFetcher.getBaseTask(scaledPic);
							task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
							task.setListener(new ImageFetchListener() {
								
								@Override
								public void OnComplete(int result) {
									if (result == 0) {
										mImageLoaded = true;
									}
								}
							});
							imgFetcher.loadDrawable(task, homedProgramView);
							// Focus and select posters are optional extra drawables. When none is
							// configured the slot is cleared, so a previous item's drawable does
							// not remain on the reused view.
							String focusPoster = PosterSizeConfig.getSPPosterFocusUrl(cellId, p, imgKey);
							if (!TextUtils.isEmpty(focusPoster)) {
								Log.d(TAG, "load focusUrl " + p.name + ", cell id = " + cellId + ": " + focusPoster);
								task = imgFetcher.getBaseTask(focusPoster);
								task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
								task.setDrawableHostType("focus");
								imgFetcher.loadDrawable(task, homedProgramView);								
							}
							else {
								homedProgramView.setFocusDrawable(null);
							}
							String selectPoster = PosterSizeConfig.getSPPosterSelectUrl(cellId, p);
							if (!TextUtils.isEmpty(selectPoster)) {
								Log.d(TAG, "load selectUrl " + p.name + ", cell id = " + cellId + ": " + selectPoster);
								task = imgFetcher.getBaseTask(selectPoster);
								task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
								task.setDrawableHostType("select");
								imgFetcher.loadDrawable(task, homedProgramView);								
							}
							else {
								homedProgramView.setSelectDrawable(null);
							}
						}
					}
				}
			}

			// Icon provider and tag are cleared for every SpecialAction, whether or not a poster
			// was loaded.
			homedProgramView.setIconProvider(null);
			homedProgramView.setTag(null);
		} else if (p != null &&
				(p.poster_list != null || p.poster != null || p.itemposter != null) && 						
				((layoutTemplate != null && layoutTemplate.fullposter == 0) || 
				 mUseLivePoster > 0 || 
				 p.type != 1)) {
			// When images are deferred, this returns before icons or tags are touched.
			if (!bindImage)
				return;
			if (homedProgramView.mode == 4) {
				homedProgramView.setDrawable(null, null);
				homedProgramView.setFocusDrawable(null);
				homedProgramView.setSelectDrawable(null);
				return ;
			}
			// A template with fullposter 0 forces view mode 6; otherwise the view follows
			// mUseLivePoster.
			if (layoutTemplate == null || layoutTemplate.fullposter != 0) {
				homedProgramView.mLivePoster = mUseLivePoster;
			} else {
				homedProgramView.mLivePoster = 6;
			}
			String logoLetPic = null;
			String[] imgKey = adapterHost.getImgKey(index).split("\\|");
			imgKey = PosterSizeConfig.mapArray(p.type, imgKey);
			String cellId = getCellId();
			logoLetPic = getPosterUrl(p, imgKey);
			if (TextUtils.isEmpty(logoLetPic)) {
				homedProgramView.setDrawable(null, null);
				homedProgramView.setFocusDrawable(null);
				homedProgramView.setSelectDrawable(null);
			} else {
				BaseImageFetchTask task = imgFetcher.getBaseTask(logoLetPic);
				// Mode-1 channel posters are removed from the memory cache first, so this load
				// does not reuse a cached bitmap for the same URL.
				if (p.type == 1 && mUseLivePoster == 1) {
					imgFetcher.clearFromMemoryCache(task);
				}
				task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
				task.setListener(new ImageFetchListener() {
					
					@Override
					public void OnComplete(int result) {
						if (result == 0) {
							mImageLoaded = true;
						}
					}
				});
				imgFetcher.loadDrawable(task, homedProgramView);
				
				String focusPic = PosterSizeConfig.getSPPosterFocusUrl(cellId, p, imgKey);
				// Without a configured focus URL, templates with posterfocus 1 derive one by
				// replacing PosterList.NAME_END in the main URL with '_6.jpg'.
				if (TextUtils.isEmpty(focusPic)) {
					if (layoutTemplate != null && layoutTemplate.posterfocus == 1 && 
							!TextUtils.isEmpty(logoLetPic) && 
							logoLetPic.contains(PosterList.NAME_END)) {
						focusPic = logoLetPic.replace(PosterList.NAME_END, "_6.jpg");
					}
				}
				if (!TextUtils.isEmpty(focusPic)) {
					task = imgFetcher.getBaseTask(focusPic);
					task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
					task.setDrawableHostType("focus");
					Log.d(TAG, "load focusUrl " + p.name + ", cell id = " + cellId + ": " + focusPic);
					imgFetcher.loadDrawable(task, homedProgramView);
				} else {
					homedProgramView.setFocusDrawable(null);
				}
				String selectPoster = PosterSizeConfig.getSPPosterSelectUrl(cellId, p);
				if (!TextUtils.isEmpty(selectPoster)) {
					task = imgFetcher.getBaseTask(selectPoster);
					task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
					task.setDrawableHostType("select");
					Log.d(TAG, "load selectUrl " + p.name + ", cell id = " + cellId + ": " + selectPoster);
					imgFetcher.loadDrawable(task, homedProgramView);								
				}
				else {
					homedProgramView.setSelectDrawable(null);
				}
			}
			// Provider icon and corner tag are refreshed after the images; when StaticResources
			// handles no tag, the tag slot is cleared.
			bindProviderIcon(homedProgramView, p);
			if (!StaticResources.proccessTagForHost(imgFetcher, homedProgramView, "tag", _data)) {
				homedProgramView.setTag(null);
			}
		} else if (_data instanceof BaseMediaItem) {
			BaseMediaItem mItem = (BaseMediaItem)_data;
			homedProgramView.setIconProvider(null);
			String[] imgKey = adapterHost.getImgKey(index).split("\\|");
			imgKey = PosterSizeConfig.mapArray(mItem.type, imgKey);
			String logoLetPic = mItem.getImgUrl(imgKey);
			// A BaseMediaItem without an image URL returns with only the poster cleared; the focus
			// and select slots are left as they were.
			if (TextUtils.isEmpty(logoLetPic)) {
				homedProgramView.setDrawable(null, null);
				return;
			}
			BaseImageFetchTask task = imgFetcher.getBaseTask(logoLetPic);
			task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
			task.setListener(new ImageFetchListener() {
				
				@Override
				public void OnComplete(int result) {
					if (result == 0) {
						mImageLoaded = true;
					}
				}
			});						
			imgFetcher.loadDrawable(task, homedProgramView);			
		} else if (_data == null) {
			homedProgramView.setProgram(null);
			homedProgramView.releaseBitmaps();
		} else {
			homedProgramView.setIconProvider(null);
			homedProgramView.setDrawable(null, null);
		}
	}

	/**
	 * Returns the layout cell id from absPosition, or null when the cell is unknown;
	 * PosterSizeConfig takes it to find cell-specific posters.
	 */
	private String getCellId() {
		String cellId = null;
		if (absPosition != null && absPosition.cell != null) {
			cellId = absPosition.cell.id;
		}
		return cellId;
	}

	/**
	 * Future VOD items show a trailer tag chosen by whether related_id is set; others show the
	 * provider icon in the 'icon_provider' slot.
	 */
	private void bindProviderIcon(HomedProgramView view, Program p) {
		if (isFutureVod) {
			StaticResources.setTagForHost(!TextUtils.isEmpty(p.related_id) ? "tag_has_trailer" : "tag_no_trailer",
					view, "icon_provider");
		} else {
			StaticResources.setProviderIdForHost(imgFetcher, view, "icon_provider", p);
		}
	}

	/**
	 * Plain-layout bind. It resets the tag, progress, channel info, rank, info and score views. It
	 * then shows either a SpecialAction icon centered on a translucent background, or the poster
	 * and texts. tag, progress, info, score and image are used without null checks, so layouts
	 * reaching this path need all five views.
	 */
	protected void layoutBindData(Program p, int index, boolean bindImage) {
		if (name != null) {
			name.setText(p.name);
		}
		tag.setImageDrawable(null);
		progress.setVisibility(View.INVISIBLE);
		if (channelInfo != null) {
			channelInfo.setVisibility(View.INVISIBLE);
		}
		if (rank != null) {
			rank.setVisibility(View.INVISIBLE);
		}
		info.setText("");
		score.setVisibility(View.INVISIBLE);
		if (p instanceof SpecialAction) {
			image.setBackgroundColor(0x26ffffff);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Drawable d = ((SpecialAction) p)._iconDrawable;
			if (d instanceof StateListDrawable) {
				StateListDrawable sl = (StateListDrawable) d;
				// Gives the icon 250 ms fades between its states when focus changes the drawable
				// state.
				sl.setEnterFadeDuration(250);
				sl.setExitFadeDuration(250);
			}
			image.setImageDrawable(d);
		} else {
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			layoutBindImage(p, index, bindImage);
			// When a channel info overlay exists and a name is shown, the name shows the first
			// event's title while the channel name goes to the overlay. Non-channel types show
			// their abstract in the info view instead.
			if (p.type == 1) {
				if (p.pf_info != null && p.pf_info.size() > 0) {
					PFInfo pf = p.pf_info.get(0);
					if (isNameDisplayed() && channelInfo != null) {
						name.setText(pf.name);
					}
				}
			} else {
				info.setText(p.abstract_);
			}
			// Types 2 and 4 show series progress when there is more than one episode. Otherwise
			// they show a colored score, unless scores are disabled globally or for the content
			// type. Example: score 85 is shown as '8.5' in the top color band.
			if (p.type == 2 || p.type == 4) {
				score.setVisibility(View.VISIBLE);
				if (p.series_total > 1) {
					score.setTextColor(Color.WHITE);
					score.setText(getSeriesDisplay(p));
				} else if (!BusinessConfig.sDisableScore && (p.score > 0) && !BusinessConfig.sDisableContentTypeShowScores.contains(p.content_type)) {
					score.setTextColor(getColorForScore(p.score));
					score.setText(String.valueOf(p.score / 10f));
				} else {
					score.setVisibility(View.INVISIBLE);
				}
			}
			// From API version 132608 on, the score view carries the text tag instead, overriding
			// the series or score text above and hiding it when there is no tag.
			if (HomedAPI.sVersion >= 132608L) {
				CharSequence tts = StaticResources.processTextTag(p);
				score.setText(tts);
				score.setVisibility(tts != null ? View.VISIBLE : View.INVISIBLE);
			}
			bindTag(p);
		}
	}
	
	/**
	 * Without image binding or a poster list, the image is cleared. Channels with an overlay show
	 * a font icon and name instead of a bitmap and count as loaded at once. Other items load their
	 * poster through bindImage.
	 */
	protected void layoutBindImage(Program p, int index, boolean bindImage) {
		if (!bindImage || p.poster_list == null) {
			image.setImageDrawable(null);
		} else {
			if (p.type == 1 && channelInfo != null) {
				image.setImageDrawable(null);
				bindChannelIcon(p);
				mImageLoaded = true;
			} else {
				String[] imgKey = adapterHost.getImgKey(index).split("\\|");
				imgKey = PosterSizeConfig.mapArray(p.type, imgKey);
				bindImage(p, imgKey);
			}
		}
	}
	
	/**
	 * Thresholds: 80 and up, 50 to 79, and below 50 each pick one color; for example 65 gets the
	 * middle one.
	 */
	public static int getColorForScore(int score) {
		return Color.parseColor(score >= 80 ? "#ff8c7f" : (score >= 50 ? "#feff00" : "#f0f0f0"));
	}
	
	/**
	 * Without a visible name, the channel text is larger (28dp) with double vertical padding as
	 * the cell's only label; otherwise it is 18dp with an even 6dp padding.
	 */
	public void bindChannelIcon(Program p) {
		image.setBackgroundColor(0x26ffffff);
		channelInfo.setVisibility(View.VISIBLE);
		FontIcon.applyTypeface(channelIcon);
		channelIcon.setText(PosterSizeConfig.maybeHookFontIcon(p.poster_list.icon_font));
		int padding = SysUtils.dp2px(6);
		ThemeManager.Theme theme = adapterHost.getTheme();
		if (!isNameDisplayed()) {
			channelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
			channelText.setPadding(padding, padding * 2, padding, padding * 2);
			channelText.setText(p.name);
		} else {
			channelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
			channelText.setPadding(padding, padding, padding, padding);
			channelText.setText(p.name);
		}
	}	
	
	public void bindTag(Program p) {
		StaticResources.proccessTagForView(imgFetcher, tag, p);
	}

	/**
	 * Loads the poster into the ImageView with the default poster as a background placeholder,
	 * which is removed once the load succeeds. For type 1 URLs not containing 'channellogo', the
	 * memory cache entry is cleared first so the image is fetched again.
	 */
	public void bindImage(final Program p, String... imgKey) {
		String logoLetPic = getPosterUrl(p, imgKey);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		if (!TextUtils.isEmpty(logoLetPic)) {
			Log.i(TAG, "getPosterUrl:" + logoLetPic);
			BaseImageFetchTask task = imgFetcher.getBaseTask(logoLetPic);
			image.setBackgroundDrawable(getDefaultPoster());
			task.setEnableGifLoading(BusinessConfig.sPosterEnableGif);
			if (p.type == 1 && !logoLetPic.contains("channellogo")) {
				imgFetcher.clearFromMemoryCache(task);
			}
			// Passes the pixel size encoded in the file name, if any, to the task.
			setSizeFromUrl(task, logoLetPic);

			task.setListener(new ImageFetchListener() {

				@Override
				public void OnComplete(int result) {
					if (result == 0) {
						image.setBackgroundDrawable(null);
						mImageLoaded = true;
					}
				}
			});
			imgFetcher.loadImage(task, image);
		} else {
			image.setImageDrawable(null);
		}
	}
	
	protected String getPosterUrl(Program p, String... imgKey) {
		return getPosterUrl(getCellId(), p, mUseLivePoster, mForceVideoPoster, imgKey);
	}
	
	public static String getPosterUrl(Program p, int useLivePoster, boolean forceVideoPoster, String... imgKey) {
		return getPosterUrl(null, p, useLivePoster, forceVideoPoster, imgKey);
	}
	
	/**
	 * Resolution order: a first key of 'none' yields null, then a configured URL from
	 * PosterSizeConfig, then a URL built from the poster list. A key containing a dot is a file
	 * name appended to the directory. Otherwise the poster list builds the URL, falling back to
	 * directory + key + a suffix. Example: dir '/d/', key '246x138' and posteridx 3 on a
	 * non-channel, non-zero type give '/d/246x138_3.jpg'.
	 */
	public static String getPosterUrl(String cellId, Program p, int useLivePoster, boolean forceVideoPoster, String... imgKey) {
		if (p == null) {
			return null;
		}
		if (imgKey != null && imgKey.length > 0 && "none".equalsIgnoreCase(imgKey[0])) {
			return null;
		}
		String picSavePath = PosterSizeConfig.getSPPosterUrl(cellId, p, imgKey);
		if (!TextUtils.isEmpty(picSavePath)) {
			return picSavePath;
		}
		String dir = null;
		// Channels in live poster mode 1 use the normal directory for chnl_type 4 under strategy 1
		// and the live directory otherwise. getLiveUrl is only tried when the live directory was
		// chosen.
		if ((p.type == 1) && (useLivePoster == 1)) {
			if (BusinessConfig.sLivePosterStrategy == 1 && (p.chnl_type == 4)) {
				dir = p.poster_list.dir;
			} else {
				dir = p.poster_list.live_dir;
			}
			if ((imgKey.length > 0) && (imgKey[0].lastIndexOf('.') != -1)) {

				if (dir != null) {
					picSavePath = dir + imgKey[0];
				}
			} else {
				if (dir == p.poster_list.live_dir) {
					picSavePath = p.poster_list.getLiveUrl(true, imgKey);
				}
				if ((picSavePath == null) && (imgKey.length > 0) && (dir != null)) {
					picSavePath = dir + imgKey[0] + PosterList.NAME_END;
				}
			}
		} else {
			dir = p.poster_list != null ? p.poster_list.dir : null;
			// For a type 2 episode with sPosterHistoryForceSeries, the episode id in the directory
			// is replaced by the series id and written back to p.poster_list.dir, so later lookups
			// on the same Program also get the series poster.
			if (p.type == 2 && !forceVideoPoster && p.series_id != p.id && BusinessConfig.sPosterHistoryForceSeries &&
				dir != null) {
				dir = dir.replace(String.valueOf(p.id), String.valueOf(p.series_id));
				p.poster_list.dir = dir;
			}
			if ((imgKey.length > 0) && (imgKey[0].lastIndexOf('.') != -1)) {
				
				if (dir != null) {
					picSavePath = dir + imgKey[0];
				}
			} else {
				if (p.poster_list != null) {
					picSavePath = p.poster_list.getUrl(imgKey);
				}
				if ((picSavePath == null) && (imgKey.length > 0) && (dir != null)) {
					// Type 0 always ends in '.jpg'. Other types end in '_<posteridx>.jpg' when
					// posteridx is above 0, else in PosterList.NAME_END.
					if (p.type == 0) {
						picSavePath = dir + imgKey[0] + ".jpg";
					} else {
						picSavePath = dir + imgKey[0] + (p.posteridx > 0 ? "_" + p.posteridx + ".jpg" : PosterList.NAME_END);
					}
				}
			}
		}

		return picSavePath;
	}

	/**
	 * Reads a 'WxH_' prefix from the last path segment, where the first 'x' must come before the
	 * first '_'. Example: '320x180_2.jpg' gives width 320 and height 180. A name whose parts are
	 * not numbers is logged and ignored.
	 */
	public static void setSizeFromUrl(BaseImageFetchTask task, String logoLetPic) {
		Uri uri = Uri.parse(logoLetPic);
		String fname = uri.getLastPathSegment();
		int idxD = fname.indexOf('_');
		int idxX = fname.indexOf('x');
		if (idxD != -1 && idxX != -1 && idxD > idxX) {
			try {
				int w = Integer.parseInt(fname.substring(0, idxX));
				int h = Integer.parseInt(fname.substring(idxX + 1, idxD));
				task.setRealBitmapSize(w, h);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prefers current_idx, falls back to series_idx when it is empty, and formats it against
	 * series_total with the '至' prefix and full dates.
	 */
	private CharSequence getSeriesDisplay(Program p) {
		String idx = p.current_idx;
		if (TextUtils.isEmpty(p.current_idx) && !TextUtils.isEmpty(p.series_idx)) {
			idx = p.series_idx;
		}
		int total = p.series_total;
		return getSeriesDisplay("至", true, idx, total);
	}
	
	/**
	 * Formats an episode index by its length. Under 8 characters it is parsed as a number: equal
	 * to total gives the all-collected text, else prefix + number + set text. For example '12' of
	 * 12 gives '12' plus sPortalWatchCollectAll, and '5' of 12 gives prefix + '5' +
	 * sPortalWatchSet. Exactly 8 characters are split 4-2-2 with dashes, e.g. '12345678' gives
	 * '1234-56-78'. Longer values are epoch seconds. Anything unparsed falls back to prefix + raw
	 * index + a configured suffix.
	 */
	public static CharSequence getSeriesDisplay(String prefix, boolean showFullDate, String idx, int total) {
		if (idx == null) {
			return "";
		}
		CharSequence result = null;
		if (idx.length() < 8) {
			try {
				long l = Long.parseLong(idx);
				if (l == total) {
					result = l + StringConfig.sPortalWatchCollectAll;
				} else {
					result = prefix + l + StringConfig.sPortalWatchSet;
				}
			} catch (Exception e) {
			}
		} else {
			if (idx.length() == 8) {
				if (showFullDate) {
					result = prefix + idx.substring(0, 4) + "-" + idx.substring(4, 6) + "-" +
							idx.substring(6, 8) + StringConfig.sPortalWatchStage;
				} else { 
					result = prefix + idx.substring(4, 6) + "-" +
							idx.substring(6, 8) + StringConfig.sPortalWatchStage;
				}
			} else if (idx.length() > 8) {
				try {
					long l = Long.parseLong(idx);
					result = prefix + (showFullDate ? sdf : sdf2).format(new Date(l * 1000)) + StringConfig.sPortalWatchStage;
				} catch (Exception e) {
				}
			}
		}
		if (result == null) {
			result = prefix + idx + StringConfig.getExtString("series_idx.cjk", "");
		}
		return result;
	}

	/**
	 * Updates the name display and forwards the event to the host. On focus with bound Program
	 * data it plays the tts text and schedules background audio. In MainActivity it sends message
	 * 17 to the activity's handler, with arg1 0 on focus and 1 on loss, unless commonOp(183, 0)
	 * returns non-null. Background audio stops on every focus loss, even without data.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Log.d(TAG,
				"onFocusChange: data = " + data + " context = " + v.getContext());
		if (isNameDisplayed()) {
			if (forceImageFocus
					|| (adapterHost != null && adapterHost.getTheme()
							.isImageFocus())) {
				if (name != null) {
					name.setSelected(hasFocus);
				}
			} else if (name != null) {
				expandFocusName(hasFocus);
			}
		}
		if (adapterHost != null) {
			adapterHost.onFocusChange(v, hasFocus);
		}
		if (data != null) {
			if (hasFocus) {
				Log.d(TAG, "onFocusChange hasFocus name = " + data.name);
				if (!TextUtils.isEmpty(data.tts)) {
					TalkbackPlayer.sMe.play(data.tts);
				}
				JSONObject pObj = data.getExtendJson();
				if (pObj != null) {
					String audio = pObj.optString("audiourl");
					if (!TextUtils.isEmpty(audio)) {
						BgAudioManager.schedule(audio, 200);
					}
				}
				
				if (v.getContext() instanceof MainActivity) {
					if(adapterHost != null) {
						Log.d(TAG, "onFocusChange: subject_position = " + adapterHost.getSubjectPosition());
						// An empty position from the host keeps the last remembered one; these
						// values are reused by later focus-loss messages and by
						// collectMediaOnClickData.
						if (!TextUtils.isEmpty(adapterHost.getSubjectPosition())) {
							focusSubjectPosition = adapterHost.getSubjectPosition();
						}
						if(adapterHost.getExtraItemData() instanceof Program) {
							focusSubjectId = ((Program)adapterHost.getExtraItemData()).id+"";
							focusSubjectName = ((Program)adapterHost.getExtraItemData()).name;
						}
					}
				}
				if (v.getContext() instanceof MainActivity
						&& StbApp.sApp.mOpApp.commonOp(183, 0) == null) {

					Log.d(TAG, "onFocusChange: send collect msg");
					MainActivity mMainAct = (MainActivity) v.getContext();
					Message msg = new Message();
					msg.obj = data;
					msg.arg1 = 0;
					if (adapterHost != null) {
						Bundle bundle = new Bundle();
						bundle.putString("subject_position", focusSubjectPosition);
						bundle.putString("subject_id", focusSubjectId);
						bundle.putString("subject_name", focusSubjectName);
						msg.setData(bundle);
					}
					msg.what = 17;
					mMainAct.uiHandler.sendMessage(msg);
				}
			} else {
				Log.d(TAG, "onFocusChange loseFocus name = " + data.name
						+ " ,adapterHost = " + adapterHost);
				if (v.getContext() instanceof MainActivity
						&& StbApp.sApp.mOpApp.commonOp(183, 0) == null) {

					Log.d(TAG, "onFocusChange: lose focus send collect msg");
					MainActivity mMainAct = (MainActivity) v.getContext();
					Message msg = new Message();
					msg.obj = data;
					msg.arg1 = 1;
					if (adapterHost != null) {
						Bundle bundle = new Bundle();
						bundle.putString("subject_position", focusSubjectPosition);
						bundle.putString("subject_id", focusSubjectId);
						bundle.putString("subject_name", focusSubjectName);
						msg.setData(bundle);
					}
					msg.what = 17;
					mMainAct.uiHandler.sendMessage(msg);
				}
			}
		}

		if (!hasFocus) {
			BgAudioManager.stop();
		}
	}

	/**
	 * A HomedProgramView decides for itself; plain layouts count the name as shown only when the
	 * view exists and is VISIBLE.
	 */
	public boolean isNameDisplayed() {
		if (homedProgramView != null) {
			return homedProgramView.hasName();
		}
		return name != null && name.getVisibility() == View.VISIBLE; 
	}
	
	/**
	 * On focus, widens the name with negative margins so the full text can show past the cell,
	 * growing toward the side with more room. It also shrinks the text when even the parent's
	 * inner width is too small. Example: 300px of text, 200px usable width, cell left at 20px in
	 * the left half: extW 100, leftMargin max(-20, -50) = -20, rightMargin -80. Focus loss resets
	 * both margins and the size.
	 */
	public void expandFocusName(boolean hasFocus) {
		if (hasFocus && !name.isLaidOut()) {
			// Focus that comes before the first layout waits for it, as all widths are still 0.
			name.post(() -> expandFocusName(rootView.hasFocus()));
			return;
		}
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) name
				.getLayoutParams();
		int textDp = adapterHost.getTheme().textDp24;
		float textDp2 = (float) textDp;
		if (hasFocus) {
			int w = (int) Math.ceil(name.getPaint().measureText(name.getText()
					.toString()));
			int w2 = w;
			// Cell edges are taken relative to the parent's scrolled viewport, and the text width
			// is capped at the parent's inner width.
			View parent = (View) rootView.getParent();
			int left = rootView.getLeft() - parent.getScrollX();
			int right = rootView.getRight() - parent.getScrollX();
			int pw = parent.getWidth() - parent.getPaddingLeft()
					- parent.getPaddingRight();
			w = Math.min(pw, w);
			// Usable width leaves out the name's padding and a further 20dp.
			int visibleW = name.getWidth() - name.getPaddingLeft()
					- name.getPaddingRight() - StbApp.dp2px(20);
			if (w > visibleW) {
				int extW = w - visibleW;
				// Left-half case: the left side extends by half the excess but not past the
				// parent's left edge, and the right margin takes the rest. The right-half case
				// mirrors this against the right edge.
				if (left < pw / 2) {
					lp.leftMargin = Math.max(-left, -extW / 2);
					lp.rightMargin = -extW - lp.leftMargin;
				} else {
					lp.rightMargin = Math.max(-pw + right, -extW / 2);
					lp.leftMargin = -extW - lp.rightMargin;
				}
				// Example: 24dp text measuring 900px in a parent 600px wide is capped to w 600 and
				// shrinks to 24*600/900 = 16dp, never below 12dp.
				if (w2 > w) {
					// shrink the text so the full name fits the available width
					textDp2 = Math.max(12f, (float) textDp * (float) w / w2);
				}
			} else {
				lp.leftMargin = 0;
				lp.rightMargin = 0;
			}
		} else {
			lp.leftMargin = 0;
			lp.rightMargin = 0;
		}
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDp2);
		name.setLayoutParams(lp);
		// Moves the cell to the top of its parent's drawing order, so the widened name draws over
		// neighboring cells.
		rootView.bringToFront();
	}

	/**
	 * Click handling in priority order. The host may consume the click, then a cell redirect URL
	 * is opened; otherwise tracking data is gathered and the item launched. A SpecialAction with
	 * id -1 opens its block's androidurl or a type 21 program for the block, and a future VOD
	 * launches its trailer. Other programs may open an 'intent' URL from extend_content, a special
	 * block launch, or HomedDataManager.launch.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG,
				"onClick v=" + v + " ,data = "
						+ (data != null ? "datafrom = " + (data.datafrom)
								+ " ,_subject_id_ = " + (data._subject_id_)
								+ " ,name = " + (data.name) + " ,slideshowIndex = "
								+ slideshowIndex + " ,provider_name = "
								+ (data.provider_name) + " ,providerid = "
								+ (data).providerid : "data is null")
						+ " ,getContext = " + v.getContext() + " parent = "
						+ v.getParent());
		if (adapterHost != null && adapterHost.onClick(v)) {
			return;
		}

		if (absPosition != null && absPosition.cell != null &&
				!TextUtils.isEmpty(absPosition.cell.redirect_url)) {
			Log.d(TAG, "open cell redirect url " + absPosition.cell.redirect_url);
			try {
				IntentUtils.runIntentUri(v.getContext(),
						Uri.parse(absPosition.cell.redirect_url));
			} catch (Exception e) {
				Log.w(TAG, "failed to open " + absPosition.cell.redirect_url, e);
			}
			return;
		}
		String appid = null;
		String appName = null;
		String packagename = null;
		String EMP = null;
		String MDP = null;
		String columnId = "0";
		// Tracking index of the item: its position in dataList with earlier nulls not counted,
		// plus the slideshow offset.
		int indexLine = findProgramIndex();
		indexLine += slideshowIndex;
		if (data != null) {
			// columnId stays '0' when there is no data or the program has no original_id.
			columnId = data.original_id != null ? data.original_id : (0 + "");
			JSONObject pObj = data.getExtendJson();
			if (pObj != null) {
				appid = pObj.optString("APPID");
				appName = pObj.optString("APPName");
				packagename = pObj.optString("packagename");
				EMP = pObj.optString("EMP");
				MDP = pObj.optString("MDP");
			}
		}
		
		// Scene codes default to MS200/SS200. Live and player activities supply their own sub
		// scene, and the player uses MS005 on its details UI and MS003 otherwise.
		String mainScene = "MS200";
		String subScene = "SS200";
		if (v.getContext() instanceof LiveActivity) {
			subScene = "" + ((LiveActivity) v.getContext()).getTrackInfo("live-sub-scene");
		} else if (v.getContext() instanceof VideoPlayerActivity) {
			VideoPlayerActivity vpa = (VideoPlayerActivity) v.getContext();
			if (vpa.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
				mainScene = "MS005";
			} else {
				mainScene = "MS003";
			}
			subScene = vpa.getTrackInfo(TextUtils.equals(vpa.type, "4") ? "look-back-sub-scene" : "vod-sub-scene") + "";
		}
		Log.d(TAG,
				"onClick "
						+ ((blockItem != null) ? ("sub_id = " + (blockItem.sub_id)
								+ ", sub_name = " + (blockItem.sub_name))
								: "blockItem is null"));
		// A missing subject id is filled from the parent program, else from the block's sub_id,
		// and stays on the Program for later tracking.
		if (data != null && TextUtils.isEmpty(data._subject_id_)){
			if(data.parent != null){
				data._subject_id_ = data.parent.id + "";
			}else if(blockItem != null){
				data._subject_id_ = blockItem.sub_id + "";
			}
		}
		int lineEntryIndex = 0;
		// In MainActivity, pending messages 14 and 12 are removed and replaced by immediate menu
		// and line entry exposure tracking, before the click itself is tracked.
		if (v.getContext() instanceof MainActivity) {
			MainActivity mma = (MainActivity) v.getContext();
			boolean hasMessage = mma.uiHandler
					.hasMessages(14);
			Log.d(TAG, "onClick hasMessage = " + hasMessage);
			if (hasMessage) {
				mma.uiHandler
						.removeMessages(14);
				int menuEntryIndex = mma.menuList == null ? 0 : mma.menuList
						.indexOf(mma.currentMenuEntry);
				AppICHelper.me.trackMenuExposure(mma.currentMenuEntry, menuEntryIndex);
			}
			boolean hasMessage2 = mma.uiHandler
					.hasMessages(12);
			Log.d(TAG, "onClick hasMessage2 = " + hasMessage2);
			
			// A holder without its own line entry adopts the activity's current one and keeps it
			// for later clicks and records.
			if (lineEntry == null) {
				lineEntry = mma.getCurrentLineEntry();
			}
			lineEntryIndex = mma.getCurrentLineEntryIndex();
			if (hasMessage2) {
				mma.uiHandler.removeMessages(12);
				AppICHelper.me.trackLineEntryExposure(lineEntry, lineEntryIndex);
			}
			AppICHelper.me.trackLineEntryClick(lineEntry, lineEntryIndex);
			
			if (data != null) {
				if(data.parent != null){
					String columnIds = AppICHelper.me.getColumnId(lineEntry);
					boolean isSubMenuProgram = AppICHelper.me.isSubMenuProgram(lineEntry);
					Log.d(TAG, "onClick parent index = " + data.parent.index +", name = " + data.parent.name
							+ ", isSubMenuProgram = " + isSubMenuProgram + ", columnIds = " + columnIds);
					AppICHelper.me.trackLineEntryElement(data.parent, data.parent.index, columnIds,
							"1", isSubMenuProgram);
				}
			}
		}
		
		// Runs for every click that was not consumed or redirected above, including clicks with
		// null data.
		collectMediaOnClickData(v.getContext(), data, 0);
		Log.d(TAG, "onClick: appId = " + appid + " ,appName = " + appName
				+ " ,packageName = " + packagename + " ,element_pos = " + EMP + " ,module_pos = "
				+ MDP + " ,lineEntryIndex = " + lineEntryIndex + ", label="
				+ label + ", position=" + position);

		if (data != null && data instanceof SpecialAction) {
			SpecialAction sa = (SpecialAction) data;
			// Only a SpecialAction with id -1 and a block acts; any other SpecialAction click
			// returns after tracking.
			if (sa.id == -1 && sa._blockItem != null) {
				if (!TextUtils.isEmpty(sa._blockItem.externurl)) {
					try {
						// externurl is JSON with extendcontent.androidurl. A parse failure or
						// empty URL is logged and falls through to opening the block as a type 21
						// program.
						JSONObject obj = new JSONObject(sa._blockItem.externurl);
						JSONObject jobj = obj.getJSONObject("extendcontent");
						String iurl = jobj.getString("androidurl");
						if (!TextUtils.isEmpty(iurl)) {
							Log.d(TAG, "onClick: runIntentUri");
							if(BusinessConfig.sEnableCollectV3){
								V3TrackHelper.PageTrackInfo pageTrackInfo = V3TrackHelper.me.getPageTrackInfo("1", indexLine + "", columnId, "", "", "", data, mainScene, subScene);
								V3TrackHelper.me.trackPage(pageTrackInfo);
							}else{
								AppICHelper.PageInfoAction actionData = createPageInfoData(sa, 1);
								actionData.element_pos = EMP;
								actionData.module_pos = MDP;
								actionData.blockId = sa._blockItem.sub_id;
								actionData.position = data.position;
								Log.d(TAG, "onClick: sub_id = " + sa._blockItem.sub_id);
								actionData.blockLocation = getCurrentProgramIndexFromList(sa.name);
								setAppDetailId(data, actionData);
								AppICHelper.me.trackPageInfo(1, 0L, 0L,
									indexLine + "", data.type + "", data.id, lineEntryIndex, 0,
									label, HomedDataManager.getCurrentPageName(), appid,
									appName, packagename, 0L, actionData);
							}
							IntentUtils.runIntentUri(v.getContext(),
									Uri.parse(iurl));
							return;
						}
					} catch (Exception e) {
						Log.w(TAG, "failed to run " + sa._blockItem.externurl);
					}
				}
				Program p = new Program();
				p.id = sa._blockItem.sub_id;
				p.type = 21;
				// Prefers the subject id already on the clicked item over the block's sub_id.
				p._subject_id_ = !TextUtils.isEmpty(data._subject_id_) ? data._subject_id_ : sa._blockItem.sub_id+"";
				HomedDataManager.launch(v.getContext(), p);
			}
			return;
		}
		if (data != null) {
			// For configured playlist content types with sNewsImpl on, the whole dataList is
			// handed over with the clicked item as a playlist.
			if (BusinessConfig.sPlaylistContentTypes != null
					&& BusinessConfig.sPlaylistContentTypes
							.contains(data.content_type) && BusinessConfig.sNewsImpl) {
				Log.d(TAG, "onClick setPlaylist");
				VodBussinessUtils.setPlaylist(dataList, data);
			}
			Log.d(TAG,
					"onClick type=" + data.type + ", content_type = "
							+ data.content_type + ", isFutureVod=" + isFutureVod);
			// Remembers the label for VOD types 2 and 4 in static fields of VideoPlayerActivity.
			if (label != null && (data.type == 2 ||
					data.type == 4)) {
				VideoPlayerActivity.sLastLabel = label;
				VideoPlayerActivity.sLastLabelName = labelName;
			}
			// Future VOD launches the related trailer with the same type and idx_type, or does
			// nothing without one; related_id must be numeric for Long.parseLong.
			if (data.type == 2 && isFutureVod) {
				//启动trailer
				if (!TextUtils.isEmpty(data.related_id)) {
					Program p = new Program();
					p.id = Long.parseLong(data.related_id);
					p.type = data.type;
					p.idx_type = data.idx_type;
					HomedDataManager.launch(v.getContext(), p);
				}
				return ;
			}

			// The computed index is stored on the program before tracking and launching use it.
			data.index = indexLine;
			Log.d(TAG, "onClick indexLine = " + indexLine + ", data.index = "
					+ data.index + ((dataList != null) ? (", size = " + dataList.size()) : ", dataList is null")
					+ ", mainScene = " + mainScene + ", subScene = " + subScene + " ,id = " + data.id);
			StbApp.sApp.mOpApp.commonOp(172, 0, data);
			if (BusinessConfig.sEnableCollectV3) {
				
				V3TrackHelper.PageTrackInfo pageTrackInfo = V3TrackHelper.me.getPageTrackInfo("1", indexLine+"", columnId, "", "", "", data, mainScene, subScene);
				V3TrackHelper.me.trackPage(pageTrackInfo);
			} else {
				AppICHelper.PageInfoAction actionData = createPageInfoData(data, 1);
				actionData.element_pos = EMP;
				actionData.module_pos = MDP;
				actionData.IndexLine = indexLine + "";
				actionData.blockLocation = getCurrentProgramIndexFromList(data.name);
				setAppDetailId(data, actionData);
				int subjectId =  0;
				if(!TextUtils.isEmpty(data._subject_id_)){
					subjectId =  Integer.parseInt(data._subject_id_);
				}
				actionData.SecScene = subScene;
				Log.d(TAG, "onClick dataSubjectId = " + subjectId + " ,ColumnId = " + actionData.ColumnId + ";original_id = " + data.original_id + ";label = " + data.label +",SecScene = "+ actionData.SecScene+ ", request_id = " + data.request_id);
				if (!TextUtils.isEmpty(data.request_id)) {
					actionData.requestId = data.request_id;
				}
				AppICHelper.me.trackPageInfo(1, 0L, 0L,
						indexLine + "", data.type + "", data.id, lineEntryIndex,
						subjectId, label, HomedDataManager.getCurrentPageName(), appid,
						appName, packagename, 0L, actionData);
			}

			// An extend_content 'intenturl' starting with 'intent' takes priority over the normal
			// launch.
			if (!TextUtils.isEmpty(data.extend_content)) {
				JSONObject json = data.getExtendJson();
				Log.d(TAG, "onClick data.extend_content = "
						+ data.extend_content + ", json = " + json);
				if (json != null) {
					String intentUrl = json.optString("intenturl");
					Log.d(TAG, "onClick intentUrl = " + intentUrl);
					if (intentUrl.startsWith("intent")) {
						IntentUtils.runIntentUri(v.getContext(),
								Uri.parse(intentUrl));
						return;
					}
				}
			}
			// When specialBlockLaunch returns false the default launcher runs, passing the series
			// index only when mForceSeriesIdx is set.
			if (!PortalConfig.specialBlockLaunch(v.getContext(), blockItem, data)) {
				HomedDataManager.launch(v.getContext(), data,
						mForceSeriesIdx ? data.series_idx : null);
			}
		}
	}

	/**
	 * Stores the app's android URL on the action: from the block externurl for id -1
	 * SpecialActions, else from extend_content. A URL starting with 'base64' is decoded, and if
	 * the result contains 'detail_appid', appDetailId is set.
	 */
	private void setAppDetailId(Program data, AppICHelper.PageInfoAction actionData) {
		String intentUrl = null;
		try {
			if (data instanceof SpecialAction) {
				SpecialAction sa = (SpecialAction) data;
				if (sa.id == -1 && sa._blockItem != null && !TextUtils.isEmpty(sa._blockItem.externurl)) {
					JSONObject obj = new JSONObject(sa._blockItem.externurl);
					JSONObject jobj = obj.getJSONObject("extendcontent");
					intentUrl = jobj.getString("androidurl");
				}
			} else {
				if (!TextUtils.isEmpty(data.extend_content)) {
					JSONObject json = data.getExtendJson();
					intentUrl = json.optString("androidurl"); 
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "setAppDetailId error " + e.getLocalizedMessage());
		}

		actionData.intentUrl = intentUrl;
		Log.d(TAG, "setAppDetailId: intentUrl = " + intentUrl);
		
		if (!TextUtils.isEmpty(intentUrl) && intentUrl.startsWith("base64")) {
			byte[] responseBody = Base64.decodeBase64(intentUrl);
			String switchIntentUrl = new String(responseBody);
			Log.d(TAG, "setAppDetailId: switchIntentUrl = " + switchIntentUrl);
			
			if (switchIntentUrl.contains("detail_appid")) {
				actionData.appDetailId = "appDetailId";
			}
		}
	}

	/**
	 * MediaLayoutLinkImg views take the activated state themselves; other views tagged with a
	 * holder pass it to setActivated.
	 */
	public static void setActivatedView(View v, boolean activated) {
		if (v.getTag() instanceof ItemHolder) {
			if( v instanceof MediaLayoutLinkImg){
				Log.d(TAG, "setActivatedView : activated = " + activated);
				v.setActivated(activated);
			}else{
				((ItemHolder) v.getTag()).setActivated(activated);
			}
		}
	}

	/**
	 * Only HomedProgramView cells are affected. With page collection on, type 3 programs record an
	 * exposure start on activation. On deactivation the elapsed time is tracked if it exceeds
	 * sPageBobCollectDuration, or whenever commonOp(141, appName) returns non-null. Example:
	 * deactivated 5000 ms after activation with a 3000 ms threshold is tracked with delta 5000.
	 */
	public void setActivated(boolean activated) {
		if (homedProgramView != null) {
			homedProgramView.setActivated(activated);
			if(BusinessConfig.sEnablePageBobCollect) {
				if (data != null && data.type == 3) {
					if (activated) {
						Log.d(TAG, "setActivated true");
						bobStartTime = System.currentTimeMillis();
						long exposureTime = System.currentTimeMillis();
						exposureStartTimeMap.put(data.id, exposureTime);
						Log.d(TAG, "setActivated bobStartTime = " +
								bobStartTime + " - " + TimeHelper.getDetailTime(bobStartTime) + " , name = " + data.name + " , id = " + data.id
								+ " , exposureTime = " + exposureTime 
								+ (lineEntry ==null ? "lineEntry is null" : "title = " + lineEntry.title));
					} else {
						String appid = null;
						String appName = null;
						String packagename = null;
						String EMP = null;
						String MDP = null;
						JSONObject pObj = data.getExtendJson();
						if (pObj != null) {
							appid = pObj.optString("APPID");
							appName = pObj.optString("APPName");
							packagename = pObj.optString("packagename");
							EMP = pObj.optString("EMP");
							MDP = pObj.optString("MDP");
						}
						Long exposureStartTime = exposureStartTimeMap.remove(data.id);
						long current = System.currentTimeMillis();
						// Without a recorded start, delta equals the current epoch time, and only
						// the commonOp check can still send a record.
						long delta = current - ((exposureStartTime == null) ? 0 : exposureStartTime);
						Log.d(TAG, "setActivated sPageBobCollectDuration = " + BusinessConfig.sPageBobCollectDuration
								+ (exposureStartTime == null ? " ,exposureStartTime is null" : "longValue = " + exposureStartTime) + " ,current = " + current + "\uff0cdelta = " + delta
								+ " ,name = " + data.name + " , id = " + data.id + ", bobStartTime = "
								+ bobStartTime + ((dataList != null) ? "\uff0csize = " + dataList.size() : ", dataList is null") + "\uff0c_subject_id_ = " + data._subject_id_
								+ ((blockItem != null) ? (", sub_id = " + (blockItem.sub_id) + ", sub_name = " + (blockItem.sub_name)) : " ,blockItem is null"));
						// A positive block sub_id overrides the program's subject id before the
						// record is built.
						if (blockItem != null && blockItem.sub_id > 0) {
							data._subject_id_ = blockItem.sub_id + "";
						}
						if ((exposureStartTime != null &&
								delta > BusinessConfig.sPageBobCollectDuration && data != null) || (data != null && StbApp.sApp.mOpApp.commonOp(141, appName) != null)) {
							int dataSubjectId =  0;
							if(!TextUtils.isEmpty(data._subject_id_)){
								dataSubjectId =  Integer.parseInt(data._subject_id_);
							}
							int indexLine = findProgramIndex();
							indexLine += slideshowIndex;

							if(BusinessConfig.sEnableCollectV3){
								String columnId = data.original_id != null ? data.original_id : (0 + "");
								V3TrackHelper.PageTrackInfo pageTrackInfo = V3TrackHelper.me.getPageTrackInfo("1", indexLine + "", columnId, "", "", "", data, "MS001", "SS200");
								V3TrackHelper.me.trackPage(pageTrackInfo);
							}else{
								AppICHelper.PageInfoAction actionData = createPageInfoData(data, 0);
								actionData.element_pos = EMP;
								actionData.module_pos = MDP;
								Log.d(TAG, "setActivated  indexLine = " + indexLine);
								actionData.IndexLine = indexLine + "";
								actionData.blockLocation = getCurrentProgramIndexFromList(data.name);
								setAppDetailId(data, actionData);
								Log.d(TAG, "setActivated  trackPageInfo");
								AppICHelper.me.trackPageInfo(0,
									exposureStartTime == null ? 0 : exposureStartTime, delta, 0 + "", data.type + "", data.id, 0,
									dataSubjectId, data.label, HomedDataManager.getCurrentPageName(), appid,
									appName, packagename, 0L, actionData);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matches by name, so the first program with an equal name wins; returns 0 both for the first
	 * item and for no match.
	 */
	public int getCurrentProgramIndexFromList(String programName) {
		Log.d(TAG, "getCurrentProgramIndexFromList: programName = " + programName);
		int index = 0;
		if (TextUtils.isEmpty(programName) || dataList == null) {
			return index;
		}
		for (int i = 0; i < dataList.size(); i++) {
			Program p = dataList.get(i);
			if (p != null && p.name != null && p.name.equals(programName)) {
				return i;
			}
		}
		return index;
	}
	
	/**
	 * Builds a page record; onClickType 0 is kept as '0' and any other value becomes '1'. Pages
	 * are set per type: type 1 gets a channelId and the live activity, 2 and 4 the player, 3 its
	 * first url, and 21 the subject activity with element type 11. The block id comes from
	 * _subject_id_, and AppICHelper.me.currentPortalId is set from the line entry's parent as a
	 * side effect.
	 */
	public AppICHelper.PageInfoAction createPageInfoData(Program data, int onClickType) {
		if (data == null) {
			return null;
		}
		AppICHelper.PageInfoAction actionData = new AppICHelper.PageInfoAction();
		if (onClickType == 0) {
			actionData.onClickType = "0";
		} else {
			actionData.onClickType = "1";
		}
		actionData.IndexColumn = "1";// 当前页面参数默认为第一页
		actionData.IndexLine = "1";// 当前元素在一屏位置参数固定为1
		actionData.ElementType = data.type + "";
		actionData.ElementName = data.name;
		actionData.blockTitle = blockTitle;
		Log.d(TAG, "createPageInfoData:  type =" + (data.type) + ",original_id ="
				+ (data.original_id) + " ,original_series_id = "
				+ (data.original_series_id) + " label = " + (data.label)
				+ " name = " + (data.name) + " id = " + (data.id)
				+ " ,blockTitle = " + blockTitle + " ,_subject_id_ = "
				+ (data._subject_id_)+", datafrom = "+(data.datafrom));
		if (data instanceof SpecialAction) {
			SpecialAction dataItem = (SpecialAction)data;
			actionData.Recommed = dataItem._blockItem != null ? dataItem._blockItem.datasource : "0";
		} else {
			String dataFrom = data.datafrom;
			String recommed = AppICHelper.me.getRecommendByDataFrom(dataFrom, "0");
			Log.d(TAG, "createPageInfoData recommed = " + recommed);
			actionData.Recommed = recommed;
		}
		actionData.ElementId = AppICHelper.me.getElementId(data);
		if (data.type == 1) {
			actionData.channelId = data.id + "";
			actionData.PageURL = "com.melsadex.join.topway.homed.live.LiveActivity";
		} else if (data.type == 2 || data.type == 4) {
			actionData.PageURL = "com.melsadex.join.topway.homed.vod.VideoPlayerActivity";
			actionData.channelId = null;
		} else if (data.type == 3) {
			actionData.channelId = null;
			if (data.url != null && !data.url.isEmpty()) {
				actionData.PageURL = data.url.get(0);
			}
		} else if (data.type == 21) {
			actionData.channelId = null;
			actionData.ElementType = "11";
			actionData.PageURL = "com.melsadex.join.homed.stb.subject.SubjectActivity";
		}
		int subjectId =  0;
		if(!TextUtils.isEmpty(data._subject_id_)){
			subjectId =  Integer.parseInt(data._subject_id_);
		}
		actionData.BlockId = subjectId + "";
		Log.d(TAG,
				"createPageInfoData: "
						+ ((lineEntry == null) ? ("lineEntry is null") : ("title = "
								+ lineEntry.title + ",type = " + lineEntry.type)));
		if (lineEntry != null && lineEntry.parent != null) {
			AppICHelper.me.currentPortalId = lineEntry.parent.id;
		}
		Log.d(TAG, "createPageInfoData: currentPortalId = " + AppICHelper.me.currentPortalId);
		actionData.ColumnId = AppICHelper.me.getColumnId(data, label);
		return actionData;
	}

	/**
	 * Returns the bitmaps of whichever view kind this holder has. It resets state so the next
	 * bindDataImpl treats the data as changed, calls onItemInit again, and stops the refresh
	 * timer. data itself is kept.
	 */
	public void releaseBitmap() {
		if (!bitmapReleased && data != null) {
			Log.d(TAG, "releaseBitmap name = " + data.name + ", id=" + data.id + ", label = " +
					label + ", rootView = " + rootView);
		}
		if (rootView instanceof IconTextView) {
			((IconTextView)rootView).releaseBitmap();
		}
		if (image != null) {
			releaseImageView(image);
		}
		if (homedProgramView != null) {
			homedProgramView.releaseBitmaps();
		} else if (rootView instanceof ItemBinder) {
			((ItemBinder)rootView).releaseBitmaps();
		}
		mImageLoaded = false;
		itemInited = false;
		bitmapReleased = true;
		stopSelfRefresh();
	}
	
	/**
	 * Detaches the drawable of the given type before handing it to ImageWorker.reuseBitmap, so the
	 * view no longer holds the drawable whose bitmap is handed back.
	 */
	public static void releaseDrawableHost(IDrawableHost view, String type) {
		Drawable dr = view.getDrawable(type);
		view.setDrawable(type, null);
		ImageWorker.reuseBitmap(dr);
	}

	public static void releaseImageView(ImageView view) {
		Drawable dr = view.getDrawable();
		view.setImageDrawable(null);
		ImageWorker.reuseBitmap(dr);
	}

	public static void releaseViewBg(View view) {
		Drawable dr = view.getBackground();
		view.setBackgroundDrawable(null);
		ImageWorker.reuseBitmap(dr);
	}

	/**
	 * Returns true only when the view's tag held a holder, which has then been released.
	 */
	public static boolean releaseView(View view) {
		if (view.getTag() instanceof ItemHolder) {
			((ItemHolder) view.getTag()).releaseBitmap();
			return true;
		}
		return false;
	}
	
	/**
	 * Walks the view tree. Each focusable view tagged with a holder that has data registers its
	 * program name in the scene under 'view_' + hashCode, with the same key mapping back to the
	 * view. Children of focusable views are not visited, and non-focusable views that are not
	 * groups are skipped.
	 */
	public static void fillViewCommands(View v, XiriScene mXiriScene,
			Map<String, View> mClickMap) {
		if (v == null) {
			return;
		}
		if (v.isFocusable()) {
			if (v.getTag() instanceof ItemHolder) {
				ItemHolder h = (ItemHolder)v.getTag();
				if (h.data == null) {
					return;
				}
				String s = "view_" + v.hashCode();
				mXiriScene.addCmd(s, h.data.name);
				mClickMap.put(s, v);
			}
		} else {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int childCount = vg.getChildCount();
				for (int i = 0; i < childCount; i++) {
					fillViewCommands(vg.getChildAt(i), mXiriScene, mClickMap);
				}
			}
		}
	}
	
	/**
	 * Index of data in dataList, not counting null entries before it. Example: [null, A, null, B]
	 * with data B gives 3 - 2 = 1. When data is not found, the count of all nulls is subtracted
	 * from 0 and the result is clamped to 0.
	 */
	public int findProgramIndex() {
		int index = 0;
		if (dataList != null && dataList.size() > 0) {
			int nullSize = 0;
			int postion = 0;
			for (int i = 0; i < dataList.size(); i++) {
				Program p = dataList.get(i);
				if (p == null) {
					nullSize++;
					continue;
				}
				if (data != null && data.equals(p)) {
					postion = i;
					break;
				}
			}
			index = postion - nullSize;
			Log.d(TAG, "findProgramIndex index = " + index
					+ ", postion = " + postion + ", nullSize = " + nullSize);
			if (index < 0) {
				index = 0;
			}
			return index;
		}
		return index;
	}
    
	/**
	 * Builds and posts a column action for a click. In MainActivity it first sends message 18 with
	 * the current menu entry. Subject position comes from the media, then the host, then the
	 * parent program, then the last focused value. A Program in the host's extra data overrides
	 * subject name and id. The action is tracked one second later on the app's UI handler.
	 */
	private void collectMediaOnClickData(final Context ctx, final Program media, int leave) {
		if (ctx instanceof MainActivity) {
			MainActivity mMainAct = (MainActivity) ctx;
			Message msgLabel = new Message();
			msgLabel.obj = mMainAct.getCurrentMenuEntry();
			msgLabel.arg1 = 1;
			msgLabel.what = 18;
			mMainAct.uiHandler.sendMessage(msgLabel);
			Log.d(TAG, "collectMediaData:  collect label data when media onClick");
		}
		String appid = null;
		String appName = null;
		String subjectPosition = null;
		String mSubjectName = "";
		String mSubjectId = null;
		if (media != null) {
			subjectPosition = media.position;
			mSubjectId = media._subject_id_;
			JSONObject pObj = media.getExtendJson();
			if (pObj != null) {
				appid = pObj.optString("APPID");
				appName = pObj.optString("APPName");
			}
		}
		Log.d(TAG, "collectMediaData: program = " + media + " ,appId = " + appid
				+ " ,appName = " + appName);
		if (ctx instanceof MainActivity) {
			if (((MainActivity) ctx).getCurrentLineEntry() != null) {
				if (((MainActivity) ctx).getCurrentLineEntry().blockItem != null) {
					Log.d(TAG, "get sub_name for LineEntry");
					mSubjectName = ((MainActivity) ctx).getCurrentLineEntry().blockItem.sub_name;
				}
			}
		}
		if (adapterHost != null) {
			if (TextUtils.isEmpty(subjectPosition)) {
				subjectPosition = adapterHost.getSubjectPosition();
			}
			if (TextUtils.isEmpty(subjectPosition) && data != null && data.parent != null) {
				subjectPosition = data.parent.position;
			}
			if (TextUtils.isEmpty(subjectPosition)) {
				subjectPosition = focusSubjectPosition;
			}
			Log.d(TAG,
					"collectMediaData: adapterHost.getExtraItemData = "
							+ adapterHost.getExtraItemData());
			if (adapterHost.getExtraItemData() instanceof Program) {
				mSubjectName = ((Program) adapterHost.getExtraItemData()).name;
				mSubjectId = ((Program) adapterHost.getExtraItemData()).id + "";
			}
		}

		// Visit type by media type: 1 gives 0101, 2 gives 0104, 3 gives 0801, 4 gives 0103, and
		// anything else or null media keeps 0131.
		String visittype = "0131";
		if (media != null) {
			if (media.type == 1) {
				visittype = "0101";
			} else if (media.type == 2) {
				visittype = "0104";
			} else if (media.type == 3) {
				visittype = "0801";
			} else if (media.type == 4) {
				visittype = "0103";
			}
		}

		String customLabelName = HomedDataManager.getColumnName(ctx);
		// A non-null commonOp 182 result for 'label_l2_name' is appended as 'column/label'; the
		// 'label_l2_id' result below likewise replaces the column id.
		Object objOp = StbApp.sApp.mOpApp.commonOp(182, ctx, "label_l2_name");
		if (objOp != null) {
			String L2LabelName = (String) objOp;
			customLabelName = customLabelName + "/" + L2LabelName;
		}
		Log.d(TAG, "collectMediaData: subjectPosition = " + subjectPosition + " ,mSubjectName = " + mSubjectName + " ,mSubjectId = " + mSubjectId);
		Log.d(TAG, "collectMediaData: dataFrom = " + (media != null ? media.datafrom : "program is null"));
		final AppICHelper.ColunmAction action = (AppICHelper.ColunmAction) AppICHelper.me.setColumAction(40, 1, 0L, 0,
				"0", null, 0, "1", visittype);
		action.programids = AppICHelper.me.getProgramids(HomedDataManager.getColunmData(ctx));
		action.programName = media != null ? media.name : "";
		action.programId = media != null ? media.series_id + "" : "";
		Object objOp1 = StbApp.sApp.mOpApp.commonOp(182, ctx, "label_l2_id");
		Log.d(TAG, "collectMediaData objOp = " + objOp1);
		if (objOp1 != null) {
			action.columId = (Long) objOp1;
		} else {
			action.columId = HomedDataManager.getColumnID(ctx);
		}
		action.columName = customLabelName;
		action.subjectId = mSubjectId;
		action.subjectName = mSubjectName;
		action.menuID = HomedDataManager.getColumnID(ctx) + "";
		action.menuName = HomedDataManager.getColumnName(ctx);
		action.operateType = "1";
		action.elementPos = subjectPosition;
		// Drainage mode and host id follow the current activity, search or main, and are also
		// written to the static AppICHelper.drainageMode. A non-null commonOp 182 result for
		// 'drain', or 'drain_top_recommend' for top recommendations, overrides both and sets host
		// id 'list'.
		if (StbApp.sApp.getCurrentActivity() instanceof SearchActivity) {
			action.drainageMode = "3.1";
			action.hostId = "search";
			AppICHelper.drainageMode = "3.1";
		} else if (StbApp.sApp.getCurrentActivity() instanceof MainActivity) {
			action.drainageMode = "1";
			action.hostId = "home";
			AppICHelper.drainageMode = "1";
		}
		String commonTag = "drain";
		if (media != null && "top_recommend".equals(media.datafrom)) {
			commonTag = "drain_top_recommend";
		}
		Log.d(TAG, "collectMediaData columId = " + action.columId
				+ ", columnName = " + action.columName + ", menuId = "
				+ action.menuID + ", menuName = " + action.menuName);
		objOp = StbApp.sApp.mOpApp.commonOp(182, ctx, commonTag);
		if (objOp != null) {
			String opDrainMode = (String) objOp;
			action.drainageMode = opDrainMode;
			AppICHelper.drainageMode = opDrainMode;
			action.hostId = "list";
		}

		action.startTime = TimeHelper.getDetailTime(System.currentTimeMillis());
		action.endTime = "";
		action.navigateName = "";
		action.isLeave = leave;
		action.appid = appid;
		action.appName = appName;
		action.programType = media != null ? media.type : 0;
		// The action is fully built before posting; tracking runs 1000 ms later on StbApp's UI
		// handler.
		StbApp.sApp.uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppICHelper.me.trackColumAction(action);
			}
		}, 1000);
	}
}
