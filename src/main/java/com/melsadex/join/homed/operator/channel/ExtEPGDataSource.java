/*
 * Adds EIT data to the Homed EPG source: when the base source has no present/following or day
 * schedule for a channel, lists come from an LRU cache filled from EITDataManager. Cache misses
 * post retrieval and load work to one background handler thread. The manager's listener callbacks
 * fill the cache and push updates for the playing channel. pendingDayOffset links a schedule
 * request to the later callback that refreshes that day.
 */
package com.melsadex.join.homed.operator.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.operator.msg.DatabaseObjectification;
import com.melsadex.join.homed.operator.msg.EITDataManager;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoGenericState;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedEPGDataSource;
import com.melsadex.join.topway.homed.live.manager.StationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ExtEPGDataSource extends HomedEPGDataSource implements
		EITDataManager.RetrieveListener, EITDataManager.RetrieveWatchingListener, EITDataManager.DataListener {
	protected final String TAG = getClass().getSimpleName();
	
	/**
	 * Starts a dedicated looper thread, so every EIT query and load posted through workHandler
	 * runs off the caller's thread, one at a time, in post order.
	 */
	public ExtEPGDataSource(HomedDataSourceManager dsm) {
		super(dsm);
		workThread = new HandlerThread(TAG);
		workThread.start();
		workHandler = new Handler(workThread.getLooper());
	}

	HandlerThread workThread;
	Handler workHandler;
	
	
	final LruCache<String, List<AbsEPGEvent>> cache = new LruCache<String, List<AbsEPGEvent>>(20);
	
	EITDataManager edm;
	
	/**
	 * Day keys (without the type suffix) whose load is queued or running, so repeated getEPG calls
	 * for the same channel and day post only one loadFromExtEitSource.
	 */
	final HashSet<String> loadingKeys = new HashSet<String>();

	/**
	 * Returns at once once edm is set. If getInstance throws, edm stays null and useEIT then
	 * rejects every channel. vgate.eit defaults to 1; any other value turns retrieval off, but the
	 * listeners are still registered.
	 */
	public void initEitManager() {
		if (edm != null) {
			return;
		}
		
		try {
			Log.d(TAG, "initEITDataManager");
			edm = EITDataManager.getInstance(StbApp.sApp);
			
			int enableEit = BusinessConfig.getExtIntOption("vgate.eit", 1);
			Log.d(TAG, "vgate.eit = " + enableEit);
			edm.setRetrieveEnable(enableEit == 1);
			edm.addRetrieveListener(this);	
			edm.addRetrieveWatchingListener(this);	
			edm.addDataListener(this);	
		} catch (Throwable ex) {
			Log.w(TAG, "failed to init EITDataManager", ex);
		}
	}
	
	/**
	 * All of these must hold: a created manager, channel list source 1, DVB live enabled, a
	 * non-empty current device type, and a channel with a positive origin service id. Otherwise
	 * the overrides keep the base results.
	 */
	boolean useEIT(AbsChannel ch) {
		return edm != null && CloudChannelDSM.channelListSource == 1
				&& BusinessConfig.sVgateUseDvbLive
				&& !TextUtils.isEmpty(DongleManager.sMe.currentDeviceType)
				&& ch != null && ch.getOriginServiceId() > 0;
	}
	
	
	@Override
	public List<AbsEPGEvent> getPF(AbsChannel ch) {
		List<AbsEPGEvent> epgs = super.getPF(ch);
		if (useEIT(ch)) {
			if (epgs == null || epgs.isEmpty()) {
				Calendar calStart = DateUtil.getBeginOfDay(0);
				String key = ch.getChannelId() + "@" + calStart.get(Calendar.DAY_OF_YEAR) + "@0";
				synchronized (cache) {
					epgs = cache.get(key);
				}
			}
			
			StationManager sm = dsm.getStationManager();
			if (sm != null && sm.getPlayChannel() == ch) {
				workHandler.post(() -> {					
					long freq = ch.getOriginFrequency();
					if (edm.queryDataStatus(freq) != 3) {
						Log.d(TAG, "getPF start retrieve " + freq);
						edm.startRetrieve(freq);
						pendingDayOffset = null;
					}
				});
			}			
		}
		
		return epgs;
	}


	@Override
	public void onChannelAfterChange(AbsChannel ch, AbsChannel lastCh) {
		if (useEIT(ch)) { 
			Log.d(TAG, "onChannelAfterChange setRetrieveWatching for " +  ch);
			edm.setRetrieveWatching(ch.getOriginFrequency(), ch.getOriginServiceId(), -1L, -1L);
			Log.d(TAG, "onChannelAfterChange setRetrieveWatching end");
		}
	}
	
	
	/**
	 * Day offset of the last schedule request that set watching. getEPG's task writes it on the
	 * worker thread, and getPF's task clears it. The callbacks read it to choose which day to
	 * refresh; null means no day is pending.
	 */
	Integer pendingDayOffset;
	
	@Override
	public List<AbsEPGEvent> getEPG(AbsChannel ch, int dayOffsetToToday) {
		List<AbsEPGEvent> epgs = super.getEPG(ch, dayOffsetToToday);
			if (useEIT(ch)) {
				if (epgs == null || epgs.isEmpty()) {					
					// The window is one local day, from midnight of the target day to midnight of
					// the next; offset 1 gives tomorrow 00:00 up to the following day's 00:00.
					Calendar calStart = DateUtil.getBeginOfDay(dayOffsetToToday);
					long start = calStart.getTimeInMillis();
					long end = DateUtil.getBeginOfDay(dayOffsetToToday + 1).getTimeInMillis();
					String key = ch.getChannelId() + "@" + calStart.get(Calendar.DAY_OF_YEAR);
					Log.d(TAG, "getEPG key = " + key + ", dayOffset = " + dayOffsetToToday);
					workHandler.post(() -> {
						if (edm.queryDataStatus(ch.getFrequency()) != 3) {
							Log.d(TAG, "getEPG setRetrieveWatching for " +  ch + ", dayOffset = " + dayOffsetToToday);
							edm.setRetrieveWatching(ch.getOriginFrequency(), ch.getOriginServiceId(), start, end);
							pendingDayOffset = dayOffsetToToday;
						}
					});
					
					synchronized (cache) {
						epgs = cache.get(key + "@1");
					}
						
					if (epgs == null || epgs.isEmpty()) {
						synchronized (loadingKeys) {
							if (!loadingKeys.contains(key)) {
								Log.d(TAG, "requestEPG loadFromExtEitSource key = " + key + ", dayOffset = " + dayOffsetToToday);
								loadingKeys.add(key);
								// The key is released after the load returns, whether or not
								// events were found, so a later call can retry.
								workHandler.post(() -> {
									loadFromExtEitSource(ch, dayOffsetToToday, start, end, key);
									synchronized (loadingKeys) {
										loadingKeys.remove(key);
									}
								});
							}
						}
						return Collections.emptyList();
					}
					
				}
			}
		
		return epgs;
	}
	
    /**
     * Runs on the worker thread. Reads the stored events for the day window, wraps each one in the
     * manager's order, caches the list under key@1 and pushes it to listeners. A null or empty
     * result leaves the cache untouched and notifies nobody.
     */
    private void loadFromExtEitSource(AbsChannel ch, int dayOffsetToToday, long start, long end, String key) {
        List<DatabaseObjectification.ProgramEvent> epgList = edm.getEvents(ch.getOriginFrequency(), ch.getOriginServiceId(), start, end);
        if (epgList == null || epgList.isEmpty()) {
        	Log.d(TAG, "loadFromExtEitSource return null or empty key = " + key + ", dayOffset = " + dayOffsetToToday);
        	return;
        }
        
		Log.d(TAG, "loadFromExtEitSource size = " + epgList.size() + ", key = " + key + ", dayOffset = " + dayOffsetToToday + ", " + ch);
         
        List<AbsEPGEvent> epgs = new ArrayList<AbsEPGEvent>();
        for (DatabaseObjectification.ProgramEvent e : epgList) {
            epgs.add(new ExtEitEvent(ch, e));
        }         
            
 		AbsEPGEvent e0 = epgs.get(0);
 		Log.d(TAG, "loadFromExtEitSource e0 = " + e0.getName() + " " + TimeHelper.getDetailTime(e0.getStartTime()));

 		synchronized(cache) {
 			cache.put(key + "@1", epgs);
 		}
        
 		notifyEPGUpdate(ch, epgs, dayOffsetToToday);
    }

	@Override
	public void onRetrieveStart(String frequency) {
	}

	/**
	 * Only a successful retrieval with a non-empty frequency triggers the refresh and the
	 * UI-thread bus event; a failure is only logged.
	 */
	@Override
	public void onRetrieveStop(String frequency, boolean success) {
		
		Log.d(TAG, "onRetrieveStop " + frequency + ", finished = " + success);

		if (success && !TextUtils.isEmpty(frequency)) { // 更新pf and eit
			maybeNotifyUpdate(frequency);
	
			OttoUtils.postOnUiThread(new OttoGenericState("vGateEit").putData("action",
					"onRetrieveStop").putData("frequency", frequency));
		}
	}


	/**
	 * Acts only when the frequency equals the playing channel's origin frequency. The frequency
	 * must parse as a long, or Long.parseLong throws.
	 */
	private void maybeNotifyUpdate(String frequency) {
		StationManager sm = dsm.getStationManager();
		if (sm == null) return;
		
		AbsChannel play = sm.getPlayChannel();
		if (play == null || play.getOriginFrequency() != Long.parseLong(frequency)) 
			return;
			
			
	// 更新播放频道的pf and epg	
		Integer dayOffset = pendingDayOffset;
	
		Log.d(TAG, "maybeNotifyUpdate play = " + play + ", pendingDayOffset = " + dayOffset);
	

		// With a pending day, both cached lists and the request time for that day are dropped, so
		// the getPF and getEPG calls below do not serve stale entries.
		if (dayOffset != null) { // 更新过期数据
			String key = play.getChannelId() + "@" + DateUtil.getBeginOfDay(dayOffset).get(Calendar.DAY_OF_YEAR);
			cache.remove(key + "@0");		
			cache.remove(key + "@1");		
			synchronized(chRequestTimeMap) {
				chRequestTimeMap.remove(key);
			}
		}
		
		List<AbsEPGEvent> epgs = getPF(play);
		if (epgs != null) {
			notifyPFUpdate(play, epgs);
		}

		// If the base source has nothing, getEPG returns empty here because the cache was just
		// cleared, so this notify is skipped and the queued load notifies later instead.
		if (dayOffset != null) {
			epgs = getEPG(play, dayOffset);
			
			if(epgs != null && !epgs.isEmpty()) {
				notifyEPGUpdate(play, epgs, dayOffset);
			}			
		}
		
		
	}

	@Override
	public void onRetrieveProgress(String frequency, String progress) {
	}

	/**
	 * eventType 0 with events is forwarded on the UI-thread bus before any channel check. Events
	 * are cached and pushed only when the frequency and program number match the playing channel.
	 * With no pending day, they are filed under today.
	 */
	@Override
	public void onWatching(String frequency, int programNum,
			ArrayList<DatabaseObjectification.ProgramEvent> events, int eventType) {
		
		Log.d(TAG, "onWatching frequency = " + frequency + ", programNum = " + programNum + ", size = " + (events != null ? events.size() : 0) + ", eventType = " + eventType);

		if (eventType == 0 && events != null && events.size() > 0) {			
			OttoUtils.postOnUiThread(new OttoGenericState("vGateEit").putData("action", "onWatching").putData("frequency", frequency)
					.putData("programNum", programNum).putData("events", events).putData("eventType", eventType));
		}
		
		
		StationManager sm = dsm.getStationManager();
		if (sm == null) return;

		
		AbsChannel play = sm.getPlayChannel();
		Integer dayOffset = pendingDayOffset;
		if (dayOffset == null) dayOffset = 0;
	
		Log.d(TAG, "onWatching play = " + play + ", pendingDayOffset = " + dayOffset);
	
		if (play == null || play.getOriginFrequency() != Long.parseLong(frequency) 
				|| play.getOriginServiceId() != programNum) {
			return;
		}
		
		Log.d(TAG, "onWatching play = " + play + ", pendingDayOffset = " + dayOffset + ", pn = " + programNum + ", size = " + (events != null ? events.size() : 0));

		
		Calendar calStart = DateUtil.getBeginOfDay(dayOffset);
		// Example: channel 7 on today's day 45 with eventType 0 gives key 7@45@0, the same key
		// getPF reads.
		String key = play.getChannelId() + "@" + calStart.get(Calendar.DAY_OF_YEAR) + "@" + eventType;
		List<AbsEPGEvent> epgs = new ArrayList<AbsEPGEvent>();
		if (events != null) {
			for (DatabaseObjectification.ProgramEvent e : events) {
				ExtEitEvent ee = new ExtEitEvent(play, e);
				epgs.add(ee);
			}
		}

		// Null or empty events stop here, so an existing cache entry is not overwritten with
		// nothing.
		if (epgs.isEmpty()) return;
		
		synchronized(cache) {
			cache.put(key, epgs);
		}
		
		// PF events for today refresh the present/following display
		if (dayOffset == 0 && eventType == 0) {
	 		AbsEPGEvent e0 = epgs.get(0);
	 		Log.d(TAG, "onWatching notifyPFUpdate e0 = " + e0.getName() + " " + TimeHelper.getDetailTime(e0.getStartTime()));
	 		
	 		// Re-reads through getPF, so the base source's list still wins when it has data.
	 		List<AbsEPGEvent> newEpgs = getPF(play);
	 		if (newEpgs != null) {
	 			Log.d(TAG, "onWatching notifyPFUpdate play = " + play + ", size = " + newEpgs.size() + ", time = " + TimeHelper.getDetailTime(TimeHelper.currentTime()));
		 		notifyPFUpdate(play, newEpgs);
	 		}
		}
		
		// Schedule events go straight to listeners, tagged with the day they were filed under.
		if (eventType == 1) {
			notifyEPGUpdate(play, epgs, dayOffset);
		}
		
	}

	@Override
	public void onDataUpdated(String frequency) {
		Log.d(TAG, "onDataUpdated frequency = " + frequency);
		
		// Refreshes the playing channel the same way as a successful retrieval. The bus event is
		// posted even when the frequency does not match the playing channel.
		maybeNotifyUpdate(frequency);

		OttoUtils.postOnUiThread(new OttoGenericState("vGateEit").putData("action",
				"onDataUpdated").putData("frequency", frequency));
	}

	@Override
	public void onDataExpired(String frequency) {
	}

	@Override
	public void onDataRemoved(String frequency) {
	}

}
