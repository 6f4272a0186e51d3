/*
 * Shows live-playback status icons over the player (time shift running, shift available, mute and
 * pause) and fades the whole view in and out. onCreateView finds the four ImageViews and sets
 * three of their images by looking up drawable names at run time. onRefresh reads the state from
 * the station, business-source and setting managers and only toggles visibility, so it depends on
 * onCreateView having run first.
 */
package com.melsadex.join.topway.homed.live.ui.v2018;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.ui.ext.R;

public class PlayStateFragment extends BaseFragment{
	ImageView shiftable,mWatch,mPauseSign,mMute;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View convertView = (ViewGroup) inflater.inflate(R.layout.live_frag_2018_play_state, container,false);
		Resources res = convertView.getResources();
		String pkg = convertView.getContext().getPackageName();
    	String drawable = "drawable";
    	String strId;
    	int id;

		shiftable = (ImageView) convertView.findViewById(R.id.shiftable);
		mWatch = (ImageView) convertView.findViewById(R.id.playing);

    	strId = "live_shift";
    	// getIdentifier resolves the drawable by its name in the package the context reports, not
    	// through the R class; the same lookup is repeated for the pause and mute icons.
    	id = res.getIdentifier(strId, drawable, pkg);
    	mWatch.setImageResource(id);
    	
    	mPauseSign = (ImageView) convertView.findViewById(R.id.pausesign);
    	strId = "live_shift_pause";
    	id = res.getIdentifier(strId, drawable, pkg);
    	mPauseSign.setImageResource(id);
		
		mMute = (ImageView) convertView.findViewById(R.id.mute);
    	strId = "video_mute";
    	id = res.getIdentifier(strId, drawable, pkg);
    	mMute.setImageResource(id);
		return convertView;
    }

	@Override
	public void onShow() {
		 
	}

	@Override
	public void onRefresh() {
		StationManager sm = getLiveActivity().getStationManager();
		BussinessDataSource bds = getLiveActivity().getDataManager().getBusinessSource();
		// mWatch is shown only while time shift is running, and is removed from layout otherwise.
		mWatch.setVisibility(sm.isShifStart()?View.VISIBLE:View.GONE);
		AbsChannel channel = sm.getPlayChannel();
		// The shift-available icon needs a non-null channel, no running shift, and a business
		// source that marks the channel as shiftable, so it and mWatch are never shown together;
		// INVISIBLE keeps its layout space.
		if (channel!=null && !sm.isShifStart() && bds.isShiftChannel(channel)){
			shiftable.setVisibility(View.VISIBLE);
		} else {
			shiftable.setVisibility(View.INVISIBLE);
		}
		mMute.setVisibility(getLiveActivity().getSettingManager().getMute() ? View.VISIBLE : View.GONE);

		// play status 3: paused
		if(sm.getPlayStatus()==3){
			mPauseSign.setVisibility(View.VISIBLE);
		}else{
			mPauseSign.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHide() {
		 
	}

	@Override
	public void onDataChange(int what, Object obj) {
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Entering fades alpha from 0 to 1 and leaving from 1 to 0, both over
		// DEFAULT_ANIMATION_TIME.
		float from = enter?0:1 ; 
	    float to = enter?1:0 ;
	    ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", from, to);
	    anim.setDuration(DEFAULT_ANIMATION_TIME);
	    return anim;
	}
}
