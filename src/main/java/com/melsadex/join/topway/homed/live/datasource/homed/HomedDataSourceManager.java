/*
 * Builds the live-TV channel list from the Homed server's channel list, optionally matched against
 * an external DVB data source, and publishes it through HomedChannelDataSource. Refreshes start
 * from Otto events, init, polling or retry messages; they flow through loadGroups or
 * getAllChannels to processHomedChannels, then matchWithDVBData, which queues doMatchWithDVBData
 * on a private HandlerThread, and finally onMatchComplete, which runs the filters and notifies
 * readiness. The singleton shares mutable state across these steps: the filtered Homed list, the
 * DVB mirrors keyed by frequency and service id, and the published channels, groups and group map.
 * The isUpdatingChannels flag and the reqVer stamp keep overlapping or stale channel-list
 * responses from being processed.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.Func;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.ObjHolder;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.ThreadUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.search.RespProgramList;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Group;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.HomedCacheManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StbApp.OttoUserLogout;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.otto.OttoEventUpdatePortal;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.protocol.a7.BaseCacheManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.protocol.a7.ServiceHelper.ResponseCacheHandlerT;
import com.melsadex.join.protocol.a7.ServiceHelper.ResponseHandlerT;
import com.melsadex.join.protocol.a7.ServiceHelper.UpdateHandler;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.BasicGroup;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource.DVBKey;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource.OttoChannelSourceEvent;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.dvb.DVBChannel;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class HomedDataSourceManager extends DataSourceManager {

	/**
	 * Used both as the log tag and as the name of the work thread.
	 */
	static final String TAG = HomedDataSourceManager.class.getSimpleName();
	/**
	 * Overwritten with fcc_switch from every processed channel-list response; stays -1 until the
	 * first one arrives.
	 */
	public static int globalFccSwitch = -1;
	/**
	 * Created lazily and only once, in the synchronized getInstance.
	 */
	static HomedDataSourceManager sInstance;
	/**
	 * Message codes handled by workCallback on the work thread; each is removed before being
	 * re-sent, so repeated requests collapse into one pending message.
	 */
	static final int MSG_DO_MATCH = 1;
	static final int MSG_UPDATE_CHANNELS = 2;
	static final int MSG_REFRESH_CHANNELS = 3;

	/**
	 * Event with no payload; its subscriber clears the in-progress flag and reloads groups and
	 * channels.
	 */
	public static class OttoHomedChannelSourceChanged {
	}

	/**
	 * Taken from the live context's getDvbDSM in initExtDsm; while null, no DVB matching happens
	 * and the Homed list is used alone.
	 */
	protected DataSourceManager mExtDSM;
	/**
	 * Program type whose children become the Homed groups; set by onRooType or by a successful
	 * updateTypeList response.
	 */
	protected ProgramType liveType;
	protected long channelListUpdateTime;
	/**
	 * Recomputed on every doMatchWithDVBData pass; when true, together with enableUserDVBData, the
	 * DVB list and groups are published instead of the Homed ones.
	 */
	boolean isDVBData;
	/**
	 * Resynced from HomedDataManager in init and in onRooType; it also keeps hidden Homed channels
	 * in processHomedChannels.
	 */
	protected boolean forceUseDVBData = HomedDataManager.useDvbChannelGroups();
	protected boolean enableUserDVBData = true;
	protected WeakReference<StationManager> refStationManager;

	/**
	 * getAllChannels captures this value per request, and every cache, response and update
	 * callback drops its result if the value has changed since.
	 */
	protected final AtomicLong reqVer = new AtomicLong();
	protected List<AbsChannelGroup> channelGroups = new ArrayList<>();
	protected List<AbsChannel> channels = new ArrayList<>();
	/**
	 * Unmodifiable view of channels, replaced only after all live-data filters pass; emptied on
	 * logout.
	 */
	protected List<AbsChannel> final_channels = new ArrayList<>();
	protected Map<String, Set<AbsChannel>> groupChannelMap = new HashMap<>();
	List<AbsChannel> rankChannels = new ArrayList<AbsChannel>();

	/**
	 * Homed-side groups and group-to-channel map, used as the published ones whenever the Homed
	 * list wins the match.
	 */
	protected List<AbsChannelGroup> homedChannelGroups = new ArrayList<>();
	Map<String, Set<AbsChannel>> homedGroupChannelMap = new HashMap<>();

	protected HomedChannelDataSource channelSource = new HomedChannelDataSource(this);
	protected HomedEPGDataSource epgSource = new HomedEPGDataSource(this);
	
	protected HomedBusinessDataSource businnesSource = new HomedBusinessDataSource(this);

	/**
	 * Shared by updateTypeList, getAllChannels and getRankChannels, each of which sets the root
	 * URL right before its call, so a root-URL change and its call must stay together.
	 */
	public ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
	/**
	 * Set up in the constructor with a single-thread executor and the JSON serializer.
	 */
	protected ServiceHelper singleThreadHelper = ServiceHelper.createOneHelper();

	/**
	 * Integer.MIN_VALUE makes the elapsed-time test in shouldReloadChannelList pass at once, e.g.
	 * 5000 - (-2147483648) is far above 1800000, forcing a reload.
	 */
	protected long lastHomedChannelUpdateTime = Integer.MIN_VALUE;
	
	/**
	 * Counts consecutive failed channel-list responses; reset on success and used to pick the
	 * retry delay.
	 */
	protected int homedChannelErrorCount = 0;
	
	protected HandlerThread workThread = new HandlerThread(TAG);
	/**
	 * Runs on workThread; MSG_REFRESH_CHANNELS clears the in-progress flag and forces a
	 * cache-bypassing fetch before reloading groups.
	 */
	Handler.Callback workCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_DO_MATCH:
				doMatchWithDVBData();
				break;
			case MSG_UPDATE_CHANNELS:
				getAllChannels();
				break;
			case MSG_REFRESH_CHANNELS:
				isUpdatingChannels = false;
				forceUpdate = true;
				loadGroups();
				break;
			}
			return true;
		}
	};

	/**
	 * DVB-side mirrors rebuilt by loadDvbChannels on each match; matched DVB entries are replaced
	 * by their HomedChannel counterparts.
	 */
	Map<DVBKey, AbsChannel> mDvbChanneMap = new HashMap<>();
	Map<DVBKey, Set<AbsChannelGroup>> mDvbChannelGroupMap = new HashMap<>();
	Map<String, Set<AbsChannel>> mDvbGroupChannelMap = new HashMap<>();
	List<AbsChannelGroup> mDvbChannelGroups = new ArrayList<AbsChannelGroup>();
	List<AbsChannel> mDvbChannels = new ArrayList<>();

	/**
	 * The thread must be started before getLooper, because HandlerThread returns no looper for a
	 * thread that is not running; Otto subscribers are registered on the UI thread.
	 */
	protected HomedDataSourceManager(Context ctx) {
		workThread.start();
		workHandler = new Handler(workThread.getLooper(), workCallback);
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		singleThreadHelper.setThreadPool(ThreadUtils.newSingleThreadExecutor("HDS-1"));
		singleThreadHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		mCtx = ctx.getApplicationContext();
		OttoUtils.registerOnUiThread(ottoObject);
	}

	/**
	 * The external DSM is bound in a task posted to the main looper, so it runs only after this
	 * call has returned and the instance exists.
	 */
	public synchronized static HomedDataSourceManager getInstance(Context ctx) {

		if (sInstance == null) {
			sInstance = new HomedDataSourceManager(ctx);
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					sInstance.initExtDsm(ctx);
				}
			});
		}

		return sInstance;
	}


	@Override
	public AbsChannel getLiveChannelByNumber(int inputNumber) {
		StationManager sm = refStationManager != null ? refStationManager.get() : null;
		if(sm != null) {
			AbsChannel play = sm.getPlayChannel();
			if(BusinessConfig.sLiveNumSwitchDefine && play != null) {
				Object data = StbApp.sApp.mOpApp.commonOp(81, play.getTag(), inputNumber);
				if(data != null) {
					return (AbsChannel)data;
				}
				return null;
			}
		}
		return getChannelSource().getChannelByNumber(inputNumber);
	}

	@Override
	public AbsChannel jumpToTarget(AbsChannel play, int index) {
		return getChannelSource().getChannelByServiceTypeAndNumber(play.getServiceType(), index);
	}

	@Override
	public AbsChannel caculateChannelChange(int offset, long circle, AbsChannel play) {
		String tag = TAG;
		LogHelper.d(tag, "caculateChannelChange play=" + play + ", offset=" + offset
				+ ",circle=" + circle);
		if (play == null) {
			return null;
		}

		boolean isBroadcast = false;
		if (play.getServiceType() == 2) {
			isBroadcast = true;
		}
		
		List<AbsChannel> currentChannels = isBroadcast ? getChannelSource()
				.getChannelByServiceType(2)
				: getChannelSource().getChannelByServiceType(1);
		
		Object data = StbApp.sApp.mOpApp.commonOp(81, play.getTag());
		if(data != null) {
			currentChannels = (List<AbsChannel>)data;
		}
				
		if (currentChannels != null && currentChannels.size() > 1) {
			LogHelper.i(tag, "currentChannels.size() " + currentChannels.size());
			int lenght = currentChannels.size();
			if (lenght <= 1) {
				return play;
			}
			int index = currentChannels.indexOf(play);
			// The playing instance may not be the one in the list, so the channel with the same id
			// is looked up; if neither is found, index stays -1 and offset +1 lands on the first
			// channel.
			if (index == -1) { // 可能不同源了
				AbsChannel realCh = getChannelSource().getChannelByID(play.getChannelId());
				if (realCh != null && realCh != play) {
					Log.d(tag, "caculateChannelChange real ch = " + realCh);
					index = currentChannels.indexOf(realCh);
				}
			}
			// A service-type-2 channel takes exactly one step; for others the loop keeps stepping
			// past channels of type 2, at most once per list entry.
			for (int i = 0; i < lenght; i++) {
				index += offset;
				if (index < 0) {
					index = (lenght + index) % lenght;
				}

				if (index > lenght - 1) {
					index = index % lenght;
				}

				if (!isBroadcast) {
					if (currentChannels.get(index).getServiceType() != 2) {
						break;
					}
				} else {
					break;
				}
			}
			LogHelper.d(TAG, "new channel index=" + index);
			return currentChannels.get(index);
		}
		return null;
	}

	@Override
	public void init(Activity ctx) {
		boolean useDvb = HomedDataManager.useDvbChannelGroups();
		if(forceUseDVBData != useDvb) {
			forceUseDVBData = useDvb;
			lastHomedChannelUpdateTime = Integer.MIN_VALUE;
		}
		Log.d(TAG, "init forceUseDVBData = " + forceUseDVBData);
		getChannelSource().init();
		
		if(!StbApp.netState.connected) {
			businnesSource.init();
		}
		
		initExtDsm(ctx);
		if (ctx instanceof LiveActivity) {
			refStationManager = new WeakReference<StationManager>(
					((LiveActivity) ctx).getStationManager());
			enableUserDVBData = true;
		}
		// Reloads when shouldReloadChannelList allows it; otherwise a DVB player without an
		// external DSM rematches the existing data.
		if (shouldReloadChannelList()) {
			getAllChannels();
		} else if(HomedDataManager.isDvbPlayer() && mExtDSM == null) {
			matchWithDVBData();
		}
	}

	@Override
	public void maybeHookHomedChannel(Channel channel) {
		String tag = TAG;
		Log.d(tag, "maybeHookHomedChannel livetv_url = "
				+ channel.livetv_url);
		if (channel.livetv_url == null || channel.livetv_url.isEmpty() || BusinessConfig
				.getExtIntOption("portal.force_use_live_url") == 1) {
			AbsChannel ch = getChannelSource().getChannelByID(
					"" + channel.chnl_id);
			if (ch == null) {
				ch = getChannelSource().getChannelByName(
						channel.chnl_name);
			}
			Log.d(tag, "maybeHookHomedChannel id = " + channel.chnl_id
					+ ", name = " + channel.chnl_name + ", matched = " + ch);
			if (ch instanceof HomedChannel) {
				HomedChannel hc = (HomedChannel) ch;
				channel.url = hc.homedChannel.livetv_url;
				channel.livetv_url = hc.homedChannel.livetv_url;
			}
		}

	}

	/**
	 * Binds mExtDSM from the current live context, keeping the previous value when there is no
	 * context, and hands it the context.
	 */
	public void initExtDsm(Context ctx) {
		BaseLiveContext ds = HomedDataManager.getLiveContext();
		if(ds != null) {
			mExtDSM = ds.getDvbDSM();
		}
		Log.d(TAG, "initExtDsm liveContext = " + ds + ", mExtDSM = " + mExtDSM);
		if(mExtDSM != null) {
			mExtDSM.initCtx(ctx);
		}
	}


	@Override
	public void resetData() {
		getChannelSource().clearDataSourceReadyEvent();
		lastHomedChannelUpdateTime = Integer.MIN_VALUE;
	}

	/**
	 * Requires login, plus one of: the should_reload_channel option, an empty Homed list, or more
	 * than 1800000 ms (30 minutes) since the last successful fetch.
	 */
	protected boolean shouldReloadChannelList() {
		Log.d(TAG, "shouldReloadChannelList isLogin = " + StbApp.isLogin() + ",should_reload_channel = " + BusinessConfig.getExtIntOption("should_reload_channel", 0) 
				+ "mHomedChannels = " + mHomedChannels.size());
		return StbApp.isLogin() && ( BusinessConfig
				.getExtIntOption("should_reload_channel", 0) == 1 || mHomedChannels
				.isEmpty() || SystemClock.elapsedRealtime()
				- lastHomedChannelUpdateTime > 1800000);
	}


	protected void matchWithDVBData() {
		// Pending match requests are dropped first so only the newest is scheduled.
		workHandler.removeMessages(MSG_DO_MATCH);
		// With no Homed channels yet, waits sLiveDvbHomedMatchDelay, or 1000 ms when that is
		// unset, for them to arrive before matching.
		if (mHomedChannels.size() == 0 && (StbApp.isLogin() || BusinessConfig.sLiveDvbHomedMatchDelay > 0)) {
			int delay;
			if(BusinessConfig.sLiveDvbHomedMatchDelay > 0) {
				delay = BusinessConfig.sLiveDvbHomedMatchDelay;
			} else {
				delay = 1000;
			}
			LogHelper.i(TAG, "wait for homed channels data to be ready for " + delay + " ms");
			workHandler.sendEmptyMessageDelayed(MSG_DO_MATCH, delay);
		} else {
			// With an external DSM whose DVB list is still empty (and strategy not 1), waits
			// dvb.match.delay ms, default 0; otherwise matches at once.
			long d = BusinessConfig.getExtNumOption("dvb.match.delay", 0).longValue();
			if(mExtDSM != null && BusinessConfig.sLiveChannelStrategy != 1 && mExtDSM.getChannelSource().getAllChannels().isEmpty() && (StbApp.isLogin() || d > 0)) {
				LogHelper.i(TAG, "wait for dvb channels data to be ready for " + d + " ms");
				workHandler.sendEmptyMessageDelayed(MSG_DO_MATCH, d);
			} else {
				LogHelper.i("matchWithDVBData send msg");
				workHandler.sendEmptyMessage(MSG_DO_MATCH);
			}

		}
	}
	
	/**
	 * Runs on the work thread: pairs each HomedChannel with its DVB counterpart, builds both group
	 * sets, chooses whether the DVB or Homed list is published, and hands off to onMatchComplete.
	 */
	void doMatchWithDVBData() {
		String tag = TAG;
		LogHelper.d(tag,
				"match homed channel with dvb channel by serviceid, mHomedChannels.size="
						+ mHomedChannels.size()
						+ ", sLiveChannelStrategy=" + BusinessConfig.sLiveChannelStrategy);
		if (mExtDSM != null) {
			LogHelper.d(tag, "mExtDSM channel size ="
					+ mExtDSM.getChannelSource().getAllChannels().size());

		}
		isDVBData = false;
		List<HomedChannel> ipChannels = new ArrayList<>();
		mHomedChannelMap.clear();
		// Local copy shadows the field, so removals for strategies 3 and 2 never change the Homed
		// list itself.
		final List<AbsChannel> mHomedChannels = new ArrayList<AbsChannel>(this.mHomedChannels);
		final boolean isVGateDVB = HomedDataManager.isDvbPlayer() && BusinessConfig.sVgateUseDvbLive;
		int maxChannelNum = 0;
		for (Iterator<AbsChannel> iterator = mHomedChannels.iterator(); iterator.hasNext();) {
			AbsChannel ac = iterator.next();
			if (ac instanceof HomedChannel) {
				HomedChannel hc = (HomedChannel) ac;
				// Strategy 3 on non-DVB players drops Homed channels that carry no service id.
				if(BusinessConfig.sLiveChannelStrategy == 3 && !HomedDataManager.isDvbPlayer() && hc.getServiceId() <= 0) {
					Log.d(TAG, "strategy 3 remove homed channel with no dvb info " + hc);
					iterator.remove();
					continue;
				}
				
				AbsChannel lc = null;
				if (mExtDSM != null) {
					// Delivery info is loaded before the lookup, which reads the channel's ts id,
					// frequency and service id.
					hc.loadDeliveryInfo();
					// Match type 1 pairs by (ts id, service id); otherwise by service id alone or
					// by (frequency, service id), depending on sLiveChannelMathByServiceIdOnly.
					if (BusinessConfig.sLiveChannelMatchType == 1) {
						lc = mExtDSM.getChannelSource()
								.getChannelByTsServiceId(hc.getTsId(),
										hc.getServiceId());
					} else {
						lc = BusinessConfig.sLiveChannelMathByServiceIdOnly ? mExtDSM.getChannelSource().getChannelByServiceID(hc.getServiceId()) :
							 	mExtDSM.getChannelSource().getChannelByFrequencyServiceId(
									hc.getFrequency(), hc.getServiceId());
					}
				}
				String tag1 = TAG;
				LogHelper.i(tag1,
						"matchWithDVBData hc.getServiceId() = "
								+ hc.getServiceId());
				if (lc != null) {
					LogHelper.d(tag1, "name =" + hc.getChannelName() +
							", serviceId=" + hc.getServiceId()
							+ ", homed freq=" + hc.getFrequency()
							+ ", dvb freq=" + lc.getFrequency()
							+ ", dvb serviceType=" + lc.getServiceType());
					// The Homed channel adopts the DVB delivery parameters so it can be tuned as
					// that DVB service.
					hc.frequency = lc.getFrequency();
					hc.tsId = lc.getTsId();
					hc.serviceType = lc.getServiceType();
					// DVB numbers, and names unless sLiveForceHomedChannelName is set, are taken
					// only under forced DVB data or sLiveDvbChannelStrategy 2.
					if(forceUseDVBData || BusinessConfig.sLiveDvbChannelStrategy == 2) {
						hc.setChannelNumber(lc.getChannelNumber());
						if(BusinessConfig.sLiveForceHomedChannelName == 0) {
							hc.homedChannel.chnl_name = lc.getChannelName();
						}
					}
					hc.setExternalChannel(lc);
					// Keyed after the DVB frequency is copied, so loadDvbChannels, which keys DVB
					// channels by their own frequency and service id, can swap in this
					// HomedChannel.
					mHomedChannelMap.put(new DVBKey(hc.getFrequency(), hc
							.getServiceId()), hc);
				} else {
					
					// Unmatched channels are collected as IP-only unless the VGate DVB mode, the
					// verify hook or strategy 4 keeps them as they are.
					if(!isVGateDVB && !skipDvbChannelVerify() && BusinessConfig.sLiveChannelStrategy != 4) {
						if(mExtDSM != null) {
							LogHelper.w(tag1, "NO MATCH IN DVB name =" + hc.getChannelName() +
									", serviceId=" + hc.getServiceId()
									+ ", homed freq=" + hc.getFrequency());
						}
						// On DVB players, unless remind_hc_info is 1, the unmatched channel loses
						// its DVB identity so it will not be tuned as DVB.
						if(HomedDataManager.isDvbPlayer() && BusinessConfig.getExtIntOption("remind_hc_info", 0) == 0) {
							hc.serviceId = 0;
							hc.frequency = 0;
						}
						ipChannels.add(hc);
					}	

				}

				// Strategy 1 clears the DVB identity of every Homed channel after matching,
				// whether matched or not.
				if(BusinessConfig.sLiveChannelStrategy == 1) {
					hc.serviceId = 0;
					hc.frequency = 0;
				}
				// Highest Homed number seen, used below to number DVB-only channels appended after
				// the Homed ones.
				maxChannelNum = Math.max(maxChannelNum, hc.getChannelNumber());
			}
			

			// A DVBChannel inside the Homed list marks the data as DVB and ends the loop, leaving
			// later entries unprocessed.
			if (ac instanceof DVBChannel) {
				isDVBData = true;
				break;
			}
		}

		if (mExtDSM != null) {
			// Strategy 2 keeps only Homed channels that matched a DVB service.
			if (BusinessConfig.sLiveChannelStrategy == 2) {
				mHomedChannels.removeAll(ipChannels);
			}
		}
		LogHelper.d(tag, "match homed channel with dvb, filtered mHomedChannels.size="
						+ mHomedChannels.size());

		// Falls back to DVB data when no Homed channels survive filtering, or when a host is
		// configured but the user is not logged in.
		if (mExtDSM != null
				&& (mHomedChannels.size() == 0 || 
				(!TextUtils.isEmpty(HomedDataManager.getHost()) && !StbApp.isLogin()))) {
			isDVBData = true;
		}
		
		// Must follow the loop, because loadDvbChannels reads the mHomedChannelMap entries filled
		// above.
		loadChannelGroups(mHomedChannels);
		loadDvbChannels();
		LogHelper.d(tag, "isDVBData = " + isDVBData + ", forceDVBData = "
				+ forceUseDVBData);
		List<AbsChannel> channels;
		if ((isDVBData || forceUseDVBData) && enableUserDVBData) {
			channels = new ArrayList<AbsChannel>(mDvbChannels);
			// Number overrides are looked up by "frequency-serviceId" first, then by service id
			// alone; e.g. origin frequency 307000 and service 101 try "307000-101", then "101".
			if(BusinessConfig.sLiveDvbChnlNumMap != null) {
				for(AbsChannel channel : channels) {
					Integer chNum = BusinessConfig.sLiveDvbChnlNumMap.get(channel.getOriginFrequency() + "-" +  channel.getOriginServiceId());
					if(chNum == null) {
						chNum = BusinessConfig.sLiveDvbChnlNumMap.get("" + channel.getOriginServiceId());
					}
					if(chNum != null) {
						channel.setChannelNumber(chNum);
					}
				}
			}
			
			channelGroups = new ArrayList<AbsChannelGroup>(mDvbChannelGroups);
			
			// The published map is the DVB map itself, which loadDvbChannels clears and refills on
			// the next match.
			groupChannelMap = mDvbGroupChannelMap;
		} else {
			// sLiveDvbChannelStrategy 2 publishes the DVB list but keeps the Homed groups.
			if(BusinessConfig.sLiveDvbChannelStrategy == 2 && mExtDSM != null && mDvbChannels.size() > 0) {
				Log.d(tag, "use dvb channels as default channel list");
				channels = new ArrayList<>(mDvbChannels);
			} else {
				channels = new ArrayList<>(mHomedChannels);
				if(BusinessConfig.sLiveDvbChannelStrategy == 1 && mExtDSM != null) {
					// DVB channels with no Homed match get numbers after the highest Homed one;
					// e.g. with a maximum of 120 they become 121, 122 and so on, in DVB source
					// order.
					int dvbChannelNum = maxChannelNum + 1;
					for(AbsChannel channel : mExtDSM.getChannelSource().getAllChannels()) {
						if(!mHomedChannelMap.containsKey(new DVBKey(channel.getFrequency(), channel.getServiceId()))) {
							channel.setChannelNumber(dvbChannelNum);
							Log.d(TAG, "Add dvb only channel to the end " + channel);
							channels.add(channel);
							dvbChannelNum++;
						}
					}
				}
			}
			channelGroups = new ArrayList<AbsChannelGroup>(homedChannelGroups);
			groupChannelMap = homedGroupChannelMap;
		}
		
		this.channels = channels;

		// Nothing is notified while no channel is usable and the DVB list is still loading; the
		// external source's later OttoChannelSourceEvent triggers matchWithDVBData again.
		if (mExtDSM != null && channels.isEmpty() && !mHomedChannels.isEmpty() &&
				mExtDSM.getChannelSource().getAllChannels().isEmpty()) {
			Log.d(TAG, "no channel match, wait for external channel loading");
			return;
		}

		String tag1 = TAG;
		LogHelper.d(tag1, "groupChannelMap=" + groupChannelMap.keySet());
		LogHelper.d(tag1, "channel count =" + channels.size());

		onMatchComplete();

	}

	/**
	 * Hook for subclasses; returning true keeps unmatched Homed channels out of the IP-only set,
	 * so they keep their DVB fields and survive strategy 2.
	 */
	protected boolean skipDvbChannelVerify() {
		return false;
	}

	/**
	 * Works out persistence from the match outcome before filters and notification run.
	 */
	protected void onMatchComplete() {
		boolean persist = persistData();
		onMatchComplete(persist);
	}

	protected void onMatchComplete(boolean persist) {
		LogHelper.d(TAG, "persistData =" + persist);

		// Filters receive the live channels, groups and map, so any change they make shows up in
		// what is published.
		if(isLiveDataSource()) {
			StbApp.sApp.mOpApp.filterLiveChannelData(isDVBData || forceUseDVBData, channels, channelGroups, groupChannelMap);
		}
		
		// Each Func registered under "live_source" is called in turn; one returning Integer -10
		// stops publication before final_channels and the ready notification are updated.
		List<Object> liveSourceList = ObjHolder.getList("live_source");
		if (liveSourceList != null) {
			for(Object obj : liveSourceList) {
				if(obj instanceof Func) {
					String tag = TAG;
					Log.i(tag, "call filterLiveChannelData on " +  obj);
					Object ret = ((Func) obj).call("filterLiveChannelData", (isDVBData || forceUseDVBData), channels,
							channelGroups, groupChannelMap);
					Log.i(tag, "filterLiveChannelData ret = " + ret);
					if(ret instanceof Integer) {
						if(ret instanceof Integer && ((Integer) ret).intValue() == -10) {
							Log.i(tag, "block channel list notify");
							return;
						}
					}
				}
			}
		}
		
		// Published only after every filter has passed, so readers never see an unfiltered list.
		final_channels = Collections.unmodifiableList(channels);
		
		channelSource.notifyDataSourceReady(persist);
		
		String tag = TAG;
		Log.d(tag, "onMatchComplete: notifyDataSourceReady");
		// On DVB players outside strategy 1, a saved last channel whose frequency and service id
		// no longer exist is cleared.
		if (isLiveDataSource() && HomedDataManager.isDvbPlayer()
				&& BusinessConfig.sLiveChannelStrategy != 1
				) {
			SharedPreferencesManager spm = SharedPreferencesManager
					.getInstance(mCtx);
			long freq = spm.getSaveFreq();
			int prog = spm.getSaveProg();
			// Runs only when both the saved frequency and program are positive; otherwise the
			// saved history is left as it is.
			if (prog > 0 && freq > 0) {
				AbsChannel channel = channelSource.getChannelByFrequencyServiceId(
						freq, prog);
				if (channel == null) {
					Log.d(tag,
							"clear invalid history channel freq="
									+ freq + ", serviceId=" + prog);
					spm.remove("channel_id");
					spm.saveChannelData("", 0, 0, 0,
							0);
				}
			}
		}
		
		// Called at the end of every completed publication.
		StbApp.sApp.getOffChannel();
	}

	/**
	 * Hook for subclasses; when false, the app-level filterLiveChannelData call and the history
	 * cleanup are skipped.
	 */
	protected boolean isLiveDataSource() {
		return true;
	}

	/**
	 * DVB players that still lack an external DSM (outside strategy 1) never persist; otherwise
	 * persistence holds only when the Homed list, not DVB data, is published.
	 */
	protected boolean persistData() {
		boolean dvbPlayer = HomedDataManager.isDvbPlayer();
		if(dvbPlayer && 
				BusinessConfig.sLiveChannelStrategy != 1 &&
				mExtDSM == null) {
			return false;
		} else {
			return !isDVBData && !forceUseDVBData;
		}
		
	}

	/**
	 * Copies the external DSM's channels, skipping hidden ones and substituting matched
	 * HomedChannels, then rebuilds each DVB group from that set; with no external DSM the maps are
	 * only cleared.
	 */
	private void loadDvbChannels() {
		mDvbChanneMap.clear();
		mDvbChannelGroupMap.clear();
		mDvbGroupChannelMap.clear();
		if (mExtDSM != null) {

			List<AbsChannel> chList = new ArrayList<>();

			for (AbsChannel lc : mExtDSM.getChannelSource().getAllChannels()) {
				
				if(mExtDSM.getBusinessSource().isChannelHide(lc)) {
					LogHelper.d(TAG, "skip dvb hided channel " + lc.getChannelName());
					continue;
				}
				
				DVBKey dvbKey = new DVBKey(lc.getFrequency(),
						lc.getServiceId());
				AbsChannel dc = mHomedChannelMap.get(dvbKey);

				if (dc == null) {
					dc = lc;
				}
				
				chList.add(dc);
				mDvbChanneMap.put(dvbKey, dc);
				LogHelper.d(TAG, "DVB channel name = " + dc.getChannelName()
						+ ", serviceId=" + dc.getServiceId() + ", freq="
						+ dc.getFrequency() + ", chNum="
						+ dc.getChannelNumber() + ", id=" + dc.getChannelId());
			}
			mDvbChannels = chList;
			List<AbsChannelGroup> gList = new ArrayList<AbsChannelGroup>();
			List<AbsChannelGroup> lgs = mExtDSM.getChannelSource()
					.getChannelGroups();
			for (AbsChannelGroup lg : lgs) {

				List<AbsChannel> glclist = mExtDSM.getChannelSource()
						.getChannelByGroup(lg);
				Set<AbsChannel> gclist = new LinkedHashSet<AbsChannel>();
				for (AbsChannel lc : glclist) {
					
					// Channels with negative numbers, and those missing from mDvbChanneMap such as
					// hidden ones, are left out of group sets, but every group is still listed
					// even when empty.
					if(lc.getChannelNumber() < 0) {
						LogHelper.d(TAG, "skip dvb channel name=" + lc.getChannelName() + ", chNum=" + lc.getChannelNumber());
						continue;
					}
					DVBKey dvbKey = new DVBKey(lc.getFrequency(),
							lc.getServiceId());
					AbsChannel gac = mDvbChanneMap.get(dvbKey);
					if (gac != null) {
						gclist.add(gac);
					}

					// Makes sure every grouped DVB key has an entry in mDvbChannelGroupMap.
					Set<AbsChannelGroup> cgset = mDvbChannelGroupMap
							.get(dvbKey);
					if (cgset == null) {
						cgset = new LinkedHashSet<AbsChannelGroup>();
						mDvbChannelGroupMap.put(dvbKey, cgset);
					}

				}
				gList.add(lg);
				LogHelper.d(TAG, "DVB group name = " + lg.getGroupName()
						+ ", id=" + lg.getGroupId() + ", channel count = "
						+ glclist.size());
				mDvbGroupChannelMap.put(lg.getGroupId(), gclist);

			}

			mDvbChannelGroups = gList;
		}
	}
	
	/**
	 * With a known live type that has children, rebuilds Homed groups from them and fetches
	 * channels; with a live type but no children, asks the server for them; with no live type,
	 * fetches channels without groups. When not logged in and no children are known, nothing
	 * happens.
	 */
	private synchronized void loadGroups() {
		Log.d(TAG, "loadGroups liveType = " + liveType);
		if(liveType != null && liveType.children != null) {
			homedChannelGroups.clear();
			for (ProgramType pt : liveType.children) {
				LogHelper.i(TAG, "group name:" + pt.name + ", id=" + pt.id);
				// When sLiveGroupAllChannels is set, groups whose name contains "全部" are left out.
				if(BusinessConfig.sLiveGroupAllChannels && pt.name.contains("全部")) {
					continue;
				}
				homedChannelGroups.add(new HomedGroup(pt));
			}
			getAllChannels();
		} else {
			if (StbApp.isLogin()) {
				if (liveType != null) {
					updateTypeList(liveType.id);
				} else {
					homedChannelGroups.clear();
					getAllChannels();
				}
			}
		}
	}

	/**
	 * Requests the type tree under labelId one level deep; if the first returned type has children
	 * it becomes liveType and loadGroups reruns on its first branch, otherwise groups are cleared
	 * and channels are fetched ungrouped.
	 */
	private void updateTypeList(final long labelId) {
		String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("label", String.valueOf(labelId));
		params.put("depth", "1");
		if (StbApp.isUserprofileOn()) {
			params.put("additive_sort", "2");
		}
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		serviceHelper.setRootUrl(url);
		serviceHelper.callServiceAsync(mCtx, params,
				RespProgramTypeList.class,
				new ResponseHandlerT<RespProgramTypeList>() {

					@Override
					public void onResponse(boolean succ,
							RespProgramTypeList reslut) {
						if (reslut != null && reslut.isSuccess()) {
							List<ProgramType> list = reslut.type_list;
							if (list != null && list.size() > 0) {
								ProgramType current = list.get(0);
								if (current != null
										&& current.children != null && current.children.size() > 0) {
									liveType = current;
									loadGroups();
									return;
								}

							} 
						}
						
						homedChannelGroups.clear();
						getAllChannels();
					}
				});
	}
	
	
	@Override
	public void loadOffLineData(String url) {
		getAllChannels(url);
	}

	protected void getAllChannels() {
		getAllChannels(null);
	}
	
	protected boolean isUpdatingChannels = false;
	protected boolean forceUpdate = false;
	protected Handler workHandler;
	protected Context mCtx;
	/**
	 * Guarded by isUpdatingChannels, which the response, cache-save and update callbacks clear, as
	 * do the refresh message and Otto events. forceUpdate is consumed once as a direct cache
	 * policy; a non-empty localUrl replaces the root URL and drops every parameter.
	 */
	protected void getAllChannels(String localUrl) {
		if(isUpdatingChannels) {
			return;
		}
		
		String tag = TAG;
		Log.d(tag, "getAllChannels forceUpdate = " + forceUpdate + ", localUrl = " + localUrl);
		final long ver = reqVer.get();
		Log.d(tag, "getAllChannels ver = " + ver);
		workHandler.removeMessages(MSG_UPDATE_CHANNELS);
		isUpdatingChannels = true;

		
		
		String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("pageidx", "1");
		params.put("pagenum",
				String.valueOf(BusinessConfig.sLiveHomedChannels));
		params.put("popularflag", "0");
		if (BusinessConfig.sLiveHomedChannelTypes != null) {
			params.put("chnltype", BusinessConfig.sLiveHomedChannelTypes);
		}
		
		params.put("postersize",
				PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
		params.put("livesize",
						PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
		if (BusinessConfig.getExtIntOption("request_codec_info", 0) == 1) {
			params.put("retcodec", "1");
		}
		
		serviceHelper.setRootUrl(url);
		if (forceUpdate) {
			params.put("_cache_policy", "direct");
			forceUpdate = false;
		}

		if (!TextUtils.isEmpty(localUrl)) {
			serviceHelper.setRootUrl(localUrl);
			params = null;
		}
		
		serviceHelper.setUseCache(true);
		// Cache headers apply only to this call; they are cleared again once it has been issued.
		serviceHelper.setHeaders(StbApp.sApp.getCacheHeader());
		
		
		serviceHelper.callServiceAsync(mCtx, params, RespChannelList.class, new ResponseCacheHandlerT<RespChannelList>() {

			@Override
			public BaseCacheManager.CacheResponse loadLocalCache() {
				
				// Reads the KV copy only when no Homed channels are in memory, the API cache is
				// enabled and the request is still current; a hit is processed at once and
				// returned with its stored hash.
				if (mHomedChannels.size() > 0 || !BusinessConfig.sEnableAPICache)  {
					return null;
				}
				
				if(reqVer.get() != ver) {
					return null;
				}
				
				Log.d(TAG, "kv load channel list");
				RespChannelList chList = KVStore.defaultStore().decodeSerial("core.chnllist", RespChannelList.SERIALIZER);
				int hash = KVStore.defaultStore().decodeInt("core.chnllist.hash");
				Log.d(TAG, "kv load channel list result = "+ chList);
				
				if(chList != null) {
					processHomedChannels(chList);
					return new BaseCacheManager.CacheResponse(chList, hash);
				} else {
					return null;
				}
			}

			@Override
			public void saveToCache(RespChannelList rspData, int hash) {
				// Clears the in-progress flag; empty lists are not written, so the KV copy keeps
				// the last non-empty list.
				isUpdatingChannels = false;
				if(rspData.chnl_list != null && rspData.chnl_list.size() > 0) {
					Log.d(TAG, "kv save channel list");
					CoreDataManager.kvSave("core.chnllist", rspData, RespChannelList.SERIALIZER);
					CoreDataManager.kvSave("core.chnllist.hash", hash);
					Log.d(TAG, "kv save channel list end");
				}
			}

			@Override
			public void onResponse(boolean succ, final RespChannelList result) {
				
				if(reqVer.get() != ver) {
					return;
				}
				try {
					if (result != null && result.ret == 0
							&& result.chnl_list != null) {
						// System users get the whole response written to a world-readable file
						// whose path is broadcast; other users have transport info or the raw list
						// written on the work thread, with its path recorded in the app KV store.
						if(HomedDataManager.isSystemUser()) {
							workHandler.post(() -> {
								try {
									File file = new File(mCtx.getFilesDir(), "homed_live_channels.json");
									if(!file.exists()) {
										file.createNewFile();
									}
									file.setReadable(true, false);// 允许其他程序读取
									String json = HomedDataManager.gson.toJson(result);
									Log.d(TAG, "save channel data to " + file.getAbsolutePath());
									IOUtils.streamCopy(new ByteArrayInputStream(json.getBytes()), new FileOutputStream(file));
									Intent intent = new Intent("com.melsadex.live.data.CHANNEL_LIST");
									intent.putExtra("file", file.getAbsolutePath());
									mCtx.sendBroadcast(intent);
								} catch (Exception e) {
									Log.w(TAG, e);
								}
							});
						} else {
							workHandler.post(() -> {
								try {
									if (result.transport_info != null) {
										//保存到独立文件
										File file = new File(mCtx.getFilesDir(), "live_tsinfo.json");
										String path = file.getAbsolutePath();
										Log.d(TAG, "save transport_info to " + path);
										IOUtils.saveText2File(HomedDataManager.gson.toJson(result.transport_info), path);
										file.setReadable(true, false);
										Log.d(TAG, "save end len=" + file.length());
										KVStore.defaultStore().setAppKV("ipanel.tsinfo.path", file.getAbsolutePath());
										// Transport info is dropped from the response object after
										// it has been written to its own file.
										result.transport_info = null;
									} else {
										File file = new File(mCtx.getFilesDir(), "live_chnl_list_raw.json");
										String path = file.getAbsolutePath();
										Log.d(TAG, "save channel list to " + path);
										// A response without config takes the vgate.channel.config
										// entry from the extra objects, if there is one, before
										// the raw list is saved.
										if(result.config == null && BusinessConfig.sExtObjects != null) {
											result.config = BusinessConfig.sExtObjects.get("vgate.channel.config");
										}
										IOUtils.saveText2File(HomedDataManager.gson.toJson(result), path);
										file.setReadable(true, false);
										Log.d(TAG, "save end len=" + file.length());
										KVStore.defaultStore().setAppKV("ipanel.tsinfo.path.o", file.getAbsolutePath());
									}
								} catch (Exception e) {
									Log.w(TAG, e);
								}
							});
						}
						
						// On success the error count is reset, the list is processed, the update
						// time is recorded and the next poll is rescheduled when polling is
						// enabled.
						homedChannelErrorCount = 0;
						processHomedChannels(result);
						lastHomedChannelUpdateTime = SystemClock
								.elapsedRealtime();
						
						workHandler.removeMessages(MSG_UPDATE_CHANNELS);
						if(BusinessConfig.sLiveHomedChannelPoolingTime > 0) {
							workHandler.sendEmptyMessageDelayed(MSG_UPDATE_CHANNELS,
									BusinessConfig.sLiveHomedChannelPoolingTime);
						}
					} else {
						// Retry happens only when sLiveHomedChannelsErrorRetry is 1.
						homedChannelErrorCount++;
						Log.d(TAG, "failed to get channel list, error count = " + homedChannelErrorCount);
						if(BusinessConfig.sLiveHomedChannelsErrorRetry == 1) {
							//if failed, retry get channel
							workHandler.removeMessages(MSG_UPDATE_CHANNELS);
							// The first 10 consecutive failures retry after 5000 ms; from the 11th
							// on the delay becomes 120000 ms.
							int delayMillis = homedChannelErrorCount <= 10 ? 5 * 1000:120000;
							Log.d(TAG, "schedule retry channel list in " + delayMillis + "ms");
							workHandler.sendEmptyMessageDelayed(MSG_UPDATE_CHANNELS, delayMillis );
						}
						
					}
				} finally {
					Log.d(TAG, "getAllChannels onResponse end");
					isUpdatingChannels = false;
				}
			}

		}, new UpdateHandler<RespChannelList>() {
			
			@Override
			public void onUpdateResponse(final RespChannelList result) {
				// A fresh copy from the server replaces cached data only if the request is still
				// current and the response succeeded with a channel list.
				if(ver != reqVer.get()) {
					return;
				}
				String tag = TAG;
				Log.d(tag, "getAllChannels onUpdateResponse " + result);
				try{
					if(result != null && result.isSuccess() && result.chnl_list != null) {
						processHomedChannels(result);	
					}	
				} finally {
					isUpdatingChannels = false;
				}
				
			}
		});
		
		serviceHelper.setHeaders(null);
	}

	/**
	 * Replaces the Homed channel list with the response's channels after filtering them, refreshes
	 * groups and rank data, then starts a DVB match. Valid types come from live.valid_chnl_types,
	 * defaulting to sLiveHomedChannelTypes when sLiveUrlHandler is 1, and are split on "|", so
	 * "1|4" gives {"1", "4"}.
	 */
	protected void processHomedChannels(RespChannelList result) {
		StbApp.sApp.mOpApp.commonOp(208,
				new Object[] {result});
		final List<AbsChannel> chList = new ArrayList<>();
		channelListUpdateTime = result.chnl_modify_time;
		globalFccSwitch = result.fcc_switch;
		List<Group> group_list;
		if(BusinessConfig.sLiveFixedGroups != null) {
			group_list = BusinessConfig.sLiveFixedGroups;
		} else {
			group_list = result.group_list;
		}
		// Groups come from the fixed config or from the response, and are rebuilt only when
		// live.channel_list_group is 1, its default.
		if (group_list != null && BusinessConfig.getExtIntOption("live.channel_list_group", 1) == 1) {
			homedChannelGroups.clear();
			for (Group group : group_list) {
				if(BusinessConfig.sLiveGroupAllChannels && group.group_name.contains("全部")) {
					continue;
				}
				Log.d(TAG, "Add channel list group: " + group.group_id
						+ "-" + group.group_name);
				homedChannelGroups.add(new BasicGroup(group.group_id,
						group.group_name));
			}
			Log.d(TAG, "use channel list group size = "
					+ homedChannelGroups.size());
		}

		String validTypeStrings = null;
		if(BusinessConfig.sLiveUrlHandler == 1 && !TextUtils.isEmpty(BusinessConfig.sLiveHomedChannelTypes)) {
			validTypeStrings = BusinessConfig.sLiveHomedChannelTypes;
		}
		validTypeStrings = BusinessConfig.getExtOption(
				"live.valid_chnl_types", validTypeStrings);
		String tag = TAG;
		Log.d(tag, "validTypeStrings = " + validTypeStrings);
		Set<String> validTypes = null;
		if (!TextUtils.isEmpty(validTypeStrings)) {
			validTypes = new HashSet<>(Arrays.asList(validTypeStrings.split("\\|")));

		}

		Log.d(tag, "processHomedChannels validTypes = " + validTypes);
		// Channels with an unlisted type are kept aside here instead of being dropped; the set is
		// cleared on every pass.
		mHomedSpecialChannels.clear();
		for (Channel ch : result.chnl_list) {
			if(ch == null) continue;

			// Each filter below drops a channel: absent from the playlist account, blocked by id,
			// lacking a required URL scheme, or hidden.
			if (PlaylistManager.isPlaylistAccount() && !PlaylistManager.isMediaInList(String.valueOf(ch.chnl_id))) {
				LogHelper.i(TAG, "skip channel not in playlist channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
				continue;
			}

			if(BusinessConfig.sLiveBlockedChannelIds != null && BusinessConfig.sLiveBlockedChannelIds.contains(String.valueOf(ch.chnl_id))) {
				LogHelper.i(TAG, "skip blocked channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
				continue;
			}

			if (BusinessConfig.sLiveRequiredUrlScheme != null) {
				boolean match = true;
				// Every configured scheme must resolve from the live URL; the first one missing
				// rejects the channel.
				for (String scheme : BusinessConfig.sLiveRequiredUrlScheme) {

					Uri uri = HomedDataManager
							.getUriByScheme(ch.livetv_url, scheme);
					if (uri == null) {
						// invalid channel

						match = false;
						String tag1 = TAG;
						LogHelper.i(tag1, "skip invalid channel name=" + ch.chnl_name + ", id=" + ch.chnl_id + ", missing scheme " + scheme);
						break;
					}
				}

				if (!match) {
					continue;
				}
			}

			// Hidden channels are kept while DVB data is forced.
			if(!forceUseDVBData && ch.is_hide > 0) {
				LogHelper.i(TAG, "skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
				continue;
			}
			
			HomedChannel hch = new HomedChannel(ch);

			if (validTypes != null
					&& !validTypes.contains("" + ch.chnl_type)) {
				Log.d(TAG, "skip channel with invalid type " + ch.chnl_type);
				mHomedSpecialChannels.add(hch);
				continue;
			}

			LogHelper.i(TAG, "getAllChannels chnl_name=" + hch.getChannelName() + ", chnl_num="
					+ hch.getChannelNumber()  + "serviceId=" + hch.serviceId + ",channelid:" + hch.getChannelId() + " ,hch.originChannelName:" + hch.getOriginChannelName())  ;
			chList.add(hch);
		}
		// The field is given a new list rather than refilled, and doMatchWithDVBData copies it
		// before filtering.
		mHomedChannels = chList;
		
		getRankChannels();

		if (mExtDSM != null
				&& mExtDSM.getChannelSource().getAllChannels().size() > 0) {
			matchWithDVBData();

		} else {
			matchWithDVBData();
		}
	}
	
	/**
	 * Fetches the top 20 of chart type 5 and keeps, in chart order, each published HomedChannel
	 * whose numeric id matches a program id, copying its reach_uv; skipped when logged out or when
	 * ranking is disabled.
	 */
	protected void getRankChannels() {
		if (!StbApp.isLogin() || BusinessConfig.sDisableLiveRank) {
			return;
		}
		String url = HomedAPI.TOP_GET_LIST;
		RequestParams req = HomedDataManager.getRequestParams();
		req.put("charttype", "5");
		req.put("sortby", "1");
		req.put("num", "20");
		req.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
		serviceHelper.setRootUrl(url);
		serviceHelper.callServiceAsync(mCtx, req, RespProgramList.class, new ResponseHandlerT<RespProgramList>() {

			@Override
			public void onResponse(boolean succ, RespProgramList result) {
				Log.i(TAG, "onResponse getRankChannels");
				if (result != null && result.ret == 0) {
					if (result.list != null && result.list.size() > 0) {
						Log.i(TAG, "onResponse getRankChannels size:" + result.list.size());

						List<AbsChannel> chList = new ArrayList<>();
						for (Program p : result.list) {
							// Compares against the published channels, not the Homed list just
							// parsed, so it reflects the previous match until the next one
							// completes.
							for(AbsChannel ch : channels) {
								if(ch instanceof HomedChannel && p.id == Long.parseLong(ch.getChannelId())) {
									ch.reach_uv = p.reach_uv;
									chList.add(ch);
									LogHelper.i(TAG, "rank channelName:" + ch.getChannelName());
								}
							}
						}

						rankChannels = chList;
					} else {
						Log.i(TAG, "onResponse getRankChannels ret_msg:" + result.ret_msg);
					}
				}
			}
		});
	}


	/**
	 * Group keys are the label and sub_type joined with "|" and split again; e.g. label "1|3" and
	 * sub_type "3" give {"1", "3"}, so the channel is added once to groups 1 and 3, in list order.
	 */
	protected void loadChannelGroups(List<AbsChannel> mHomedChannels2) {
		homedGroupChannelMap.clear();

		for (AbsChannel ac : mHomedChannels2) {
			if (ac instanceof HomedChannel) {
				HomedChannel hc = (HomedChannel) ac;
				String[] secs = (hc.homedChannel.label + "|" + hc.homedChannel.sub_type)
						.split("\\|");
				Set<String> gSet = new HashSet<>(Arrays.asList(secs));
				for (String group : gSet) {
					Set<AbsChannel> set = homedGroupChannelMap.get(group);
					if (set == null) {
						set = new LinkedHashSet<>();
						homedGroupChannelMap.put(group, set);
					}

					set.add(ac);
				}
			}
		}

	}

	@Override
	public ChannelDataSource getChannelSource() {
		return	channelSource;
	}

	@Override
	public EPGDataSource getEpgSource() {
		return	epgSource;
	}

	@Override
	public BussinessDataSource getBusinessSource() {
		return businnesSource;
	}

	public DataSourceManager geExtDataSource() {
		return	mExtDSM;
	}

	/**
	 * VIP channels are picture channels (service type 128) whose name starts with "*".
	 */
	public boolean isVipChannel(AbsChannel c) {
		return isPicChannel(c) && c.getChannelName().startsWith("*");
	}
	
	public boolean isPicChannel(AbsChannel c) {
		return c.getServiceType() == 128;
	}

	protected String getRootLabel() {
		return null;
	}

	public StationManager getStationManager() {

		return refStationManager != null ? refStationManager.get() : null;
	}

	/**
	 * Forwards only while the station manager is still alive; otherwise does nothing.
	 */
	public void updateDvbEpg(AbsChannel channel, int dayOffsetToToday) {
		if (refStationManager != null) {
			StationManager sm = refStationManager.get();
			if (sm != null) {
				sm.updateProgramGuide(channel, dayOffsetToToday);
			}
		}
	}

	public void updateDvbPf(AbsChannel channel) {
		if (refStationManager != null) {
			StationManager sm = refStationManager.get();
			if (sm != null) {
				sm.updatePresentAndFollow(channel);
			}
		}
	}
	
	/**
	 * Tears down the channel source and, when present, the external DSM.
	 */
	@Override
	public void onDestroy() {
		channelSource.onDestroy();
		if(mExtDSM != null) {
			mExtDSM.onDestroy();
		}
	}
	
	/**
	 * Rebuilt on every match; maps a DVB (frequency, service id) key to the HomedChannel matched
	 * to it.
	 */
	Map<DVBKey, AbsChannel> mHomedChannelMap = new HashMap<>();
	/**
	 * Homed channels that passed processHomedChannels' filters, before DVB matching.
	 */
	protected List<AbsChannel> mHomedChannels = new ArrayList<>();
	protected List<AbsChannel> mHomedSpecialChannels = new ArrayList<>();

	/**
	 * Registered on the UI thread in the constructor, so these subscribers run there.
	 */
	final Object ottoObject = new Object() {

		@Subscribe
		public void onOttoChannelSourceEvent(
				OttoChannelSourceEvent e) {
			// Only events from an external source, never this manager's own channel source, can
			// trigger a rematch.
			if (!e.isExternal || e.source == channelSource) {
				// Homed channel ds event, ignore
				Log.d(TAG, "onOttoChannelSourceEvent ignore ds="
						+ e.source
						+ "  , isExternal = " + e.isExternal + ", this="+HomedDataSourceManager.this);
				return;
			}

			if (mExtDSM != null
					&& mExtDSM.getChannelSource() == e.source) {
				Log.d(TAG,
						"onOttoChannelSourceEvent sLiveChannelStrategy = "
								+ BusinessConfig.sLiveChannelStrategy);
				// Strategy 1 ignores DVB source changes altogether.
				if (BusinessConfig.sLiveChannelStrategy == 1) {
					// ignore in strategy 1
				} else {
					String key = "live.refresh_homed_on_dvb";
					int option = BusinessConfig.getExtIntOption(key, 0);
					Log.d(TAG, "onOttoChannelSourceEvent " + key
							+ " = " + option);
					getRankChannels();
					
					// With live.refresh_homed_on_dvb set, logged in and no fetch running, the
					// Homed list is refetched bypassing the cache; otherwise the current data is
					// rematched.
					if(option == 1 && StbApp.isLogin() && !isUpdatingChannels) {
						Log.d(TAG, "onOttoChannelSourceEvent force updating channel list");
						forceUpdate = true;
						getAllChannels();
					} else {
						matchWithDVBData();
					}
					
				}
			} else if (mExtDSM != null) {
				Log.d(TAG,
						"onOttoChannelSourceEvent ds mExtDSM ="
								+ mExtDSM.getChannelSource());
			} else {
				Log.d(TAG, "onOttoChannelSourceEvent ds mExtDSM  is null");
			}

		}

		@Subscribe
		public void onChannelSourceChange(OttoHomedChannelSourceChanged event) {
			LogHelper.i(TAG,
					"on OttoHomedChannelSourceChanged isUpdatingChannels = " + isUpdatingChannels);
			HomedCacheManager.sMe.updateChannelListPolicyTime();
			isUpdatingChannels = false;
			if(!channels.isEmpty()) {
				forceUpdate = true;
			}
			Log.d(TAG, "forceUpdate  = " + forceUpdate);
			loadGroups();
		}
		
		@Subscribe
		public void onLogout(OttoUserLogout e) {
			if(e == null) {
				return;
			}
			if(BusinessConfig.getExtIntOption("logout.remind.channel", 0) == 0){
				Log.i(TAG, "onLogout clear channel data mExtData = " + mExtDSM);
				mHomedChannels.clear();
				homedChannelGroups.clear();
				final_channels = Collections.emptyList();
				resetData();
				if(mExtDSM != null){
					matchWithDVBData();
				}

			}

		}

		@Subscribe
		public void onRooType(ProgramType root) {
			forceUseDVBData = HomedDataManager.useDvbChannelGroups();
			Log.d(TAG, "onRootType root=" + root + ", forceUseDVBData=" + forceUseDVBData);
			if (root != null) {
				if(liveType == null) liveType = root.findDirectChildByLabelPosition(1);
				if(liveType == null) liveType = root.findDirectChildByContenType(1001);
				Log.d(TAG, "onRootType, liveType = "+ liveType);
				loadGroups();
				businnesSource.init();
			}
		}
		
		@Subscribe
		public void onOttoEventUpdatePortal(OttoEventUpdatePortal e) {
			String id = HostActivity.getCurrentId();
			long delta = SystemClock.elapsedRealtime() - StbApp.appStartElapsedTime;
			Log.d(TAG, "onOttoEventUpdatePortal current id = " + id + ", delta = " + delta);
			// shortly after start on the live page, postpone the refresh
			if("live".equals(id) && delta < 10 * 1000) {
				workHandler.removeMessages(MSG_REFRESH_CHANNELS);
				workHandler.sendEmptyMessageDelayed(MSG_REFRESH_CHANNELS, 30 * 1000);
			} else {
				isUpdatingChannels = false;
				forceUpdate = true;
				loadGroups();
			}
			businnesSource.updateBookedEvents();
		}

	};

}
