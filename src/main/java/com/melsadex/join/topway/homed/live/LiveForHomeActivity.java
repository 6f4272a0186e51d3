/*
 * Live-TV activity that, on resume, switches to the chosen channel and reads launch extras to pick
 * either the first overlay UI or time-shift playback. caculateShowsOnResume works through the
 * extras in a fixed order: the time-shift extras post playback and return early, and each later UI
 * extra overwrites any initUIid set by an earlier one. For a new intent, showing the UI and
 * commonOp(11) are posted to LiveApp's handler. onStop and onClientActivityDetached both report
 * commonOp(12).
 */
package com.melsadex.join.topway.homed.live;

import android.content.Intent;
import android.os.Bundle;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.voice.VoiceControlFragment;

public class LiveForHomeActivity extends LiveForHomedActivity {
	/**
	 * This flag is static, so the specialLaunch group UI is forced at most once per process rather
	 * than once per activity instance.
	 */
	static boolean hasFirstGroupLaunch = false;
	
	@Override
	protected void caculateShowsOnResume(final AbsChannel channel, final boolean newIntent) {
		Intent intent = getIntent();
		if (initUIid!=70) {
			getStationManager().switchTVChannel(channel, intent.getBooleanExtra("noPlay", false));
		} 

		if (intent.hasExtra("live_timeshift")) {
			final long timeshift = intent.getLongExtra("live_timeshift", -2L);
			// -2 is the fallback when the extra cannot be read as a long. Any larger value,
			// including -1, starts shift playback and returns before the extra is removed, so it
			// stays on the intent.
			if (timeshift > -2L) {
				LogHelper.d("caculateShowsOnResume timeshift = " + timeshift);
				LiveApp.getInstance().post(new Runnable() {
					
					@Override
					public void run() {
						startShiftPlay(timeshift);
					}
				});
				return;
			}
			intent.removeExtra("live_timeshift");
		}
		
		boolean flag = intent.getBooleanExtra("toShift", false);
		if(flag){			
			long time = intent.getLongExtra("initSeek", 0);
			LogHelper.i("iptv startShiftPlayByMode, time = "+time);
			LiveApp.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// An initSeek of 0 or below is passed on as -1.
					startShiftPlayByMode(time>0?time:-1l, 0);
				}
			});
			return;
		}
		
		if(intent.getIntExtra("specialLaunch", 0) == 1 && !hasFirstGroupLaunch){
			initUIid = 32;
			hasFirstGroupLaunch = true;	
			LogHelper.i("specialLaunch to ui:" + initUIid );
		}
		
		// This check runs after specialLaunch, so it overrides that choice. The boot menu check
		// below overrides both, but only when its title line exists.
		if(intent.getIntExtra("live_week_event_tag", 0) == 1) {
			LogHelper.i("live_week_event_tag show back program ");
			initUIid = 62;
		}
		
		boolean toBootMenu = intent.getBooleanExtra("_boot_to_live_", false);
		if(toBootMenu){
			String menuKey = "live_boot_menu";
			ThemeManager.TitleLine titleLine = ThemeManager.getTitleLine(menuKey, null);
			LogHelper.i("boot to live "+menuKey+" = "+titleLine);
			if(titleLine != null){
				initUIid = 75;
				initUIVal = menuKey;
			}
		}
		
		// An initUIid of -1 means no extra chose a UI, so the configured defaults from
		// BusinessConfig apply.
		final int uid = initUIid == -1 ? BusinessConfig.sLiveInitUIId : initUIid;
		final Object val = initUIid == -1 ? BusinessConfig.sLiveInitUIVal : initUIVal;
		LogHelper.d("caculateShowsOnResume channel = " + channel + " newIntent = " + newIntent + " uid = " + uid + " val = " + val);
		if (newIntent) {
			final int showUid = uid;
			final Object showVal = val;
			LiveApp.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// When the activity is not ready, this return also skips commonOp(11), which
					// otherwise runs after the UI is shown or held back by the child lock.
					if (!isReadyOK()) { // 没有完全加载完，就忽略UI显示
						LogHelper.d("caculateShowsOnResume not ready, skip show uid " + showUid);
						return;
					}
					if (getUIManager().getCurrentUID() != UIManager.ID_UI_CHILD_LOCKED) {
						getUIManager().showUI(showUid, showVal);
					} else {
						LogHelper.d("caculateShowsOnResume child lock skip show uid " + showUid);
					}
					StbApp.sApp.mOpApp.commonOp(11);
				}
			});
		} else {
			StbApp.sApp.mOpApp.commonOp(11);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new VoiceControlFragment().attachTo(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		StbApp.sApp.mOpApp.commonOp(12, this);
	}
	
	@Override
	public void onClientActivityDetached() {
		super.onClientActivityDetached();
		StbApp.sApp.mOpApp.commonOp(12, this);
	}
	
}
