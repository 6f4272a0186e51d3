/*
 * Runs a two-level child-lock menu on one WeightGridLayout. showChildLockMenu fills the grid with
 * a single entry, and clicking it swaps in a TimeAdapter of minute options; onBackKey swaps back.
 * Picking a duration other than the current one passes through three steps in order. setDuration
 * checks that a restriction password exists and is verified, doSetDuration turns restriction mode
 * on if it is off, and setTimeLimit sends the work-time settings. Both adapters report their
 * scroll position to the MenuStateListener on each bind, and the time list reads getDuration on
 * every bind to mark the active option.
 */
package com.melsadex.join.topway.homed.live.ui.wx;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

public class ChildLockMenu {
	private UIManager uiManager;
	private WeightGridLayout grid;
	private MenuStateListener listener;
	public ChildLockMenu(UIManager uiManager,WeightGridLayout grid,MenuStateListener listener){
		this.uiManager=uiManager;
		this.grid=grid;
		this.listener=listener;
	}
	public void showChildLockMenu(){
		// With one item and a display size of 5, bindData reports offset 0 and 0+5<1 as false, so
		// both arrows stay off.
		ItemAdapter adapter=new ItemAdapter(5);
		adapter.add(new Item[]{new Item(1,StringConfig.sHomedTimeToSee)});
		grid.setAdapter(adapter);
		grid.requestFocus();
	}
	public boolean onBackKey(){
		// Only the time list counts as a sub-level. On the top menu this returns false, so the
		// caller handles the back key.
		if(grid.getAdapter() instanceof TimeAdapter){
			showChildLockMenu();
			return true;
		}
		return false;
	}
	private void showTimeOptions(){
		TimeAdapter adapter=new TimeAdapter(5);
		adapter.add(new Integer[]{15,30,60,90,120});
		grid.setAdapter(adapter);
		grid.requestFocus();
	}
	/**
	 * Returns the minutes only when mode is nonzero and the work-time switch is 1. Otherwise it
	 * returns 0, which matches no option in the time list, so no option is marked.
	 */
	public int getDuration(){
		RespRestrict restrict=AccountAdminManager.get().getState();
		if (restrict.mode!=0&&restrict.work_time!=null&&restrict.work_time._switch==1) {
			return restrict.work_time.duration;
		}
		return 0;
	}
	/**
	 * The restrict object read here is captured, changed in doSetDuration and then sent, so it is
	 * the state the request is built from.
	 */
	public void setDuration(final int duration){
		final RespRestrict restrict=AccountAdminManager.get().getState();
		if (restrict.restric_pwd==0) {
			showMessage(StringConfig.sLiveChildLockTips);
			return;
		}
		// Only a true result continues; a failed verification ends here without a message.
		AccountAdminManager.get().verifyChildLockPwd(4, new AccountAdminManager.VerifyResult(){
			@Override
			public void onVerifyResult(boolean result) {
				if (result) {
					doSetDuration(duration, restrict);
				}
			}
		});
	}
	/**
	 * Expects restrict.work_time to be non-null. The duration and switch are written into the
	 * object before any request is sent.
	 */
	public void doSetDuration(final int duration, final RespRestrict restrict) {
		restrict.work_time.duration=duration;
		restrict.work_time._switch=1;
		// Mode 0 is the state getDuration treats as off. setMode(2) runs first, and the time limit
		// is sent only after it succeeds, which keeps the two requests in order.
		if (restrict.mode==0) {
			AccountAdminManager.get().setMode(2, null,new ServiceHelper.ResponseHandlerT<BaseResponse>(){
				@Override
				public void onResponse(boolean success, BaseResponse result) {
					if (result!=null&&result.isSuccess()) {
						setTimeLimit(duration, restrict);
					}else{
						showMessage(StringConfig.sLiveChildLockSetFailTips);
					}
				}
			});
		}else{
			setTimeLimit(duration, restrict);
		}
	}
	public void setTimeLimit(final int duration, final RespRestrict restrict) {
		AccountAdminManager.get().timeLimit(restrict.work_time, new ServiceHelper.ResponseHandlerT<BaseResponse>(){
			@Override
			public void onResponse(boolean success, BaseResponse result) {
				// On success, getDuration now returns the new value, so notifyDataSetChanged
				// rebinds the cells and moves the mark before the current UI is hidden.
				if (result!=null&&result.isSuccess()) {
					grid.getAdapter().notifyDataSetChanged();
					showMessage("童锁将在"+getDisplayName(duration)+"后进行锁定");
					uiManager.hideUI(uiManager.getCurrentUID());
				}else{
					showMessage("设置失败");
				}
			}
		});
	}
	private void showMessage(String msg){
		Messager.show(msg, 3000);
	}
	private class ItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements OnClickListener{
		public ItemAdapter(int displaySize) {
			super(displaySize);
			setOrientation(ORIENTATION_HORIZONTAL);
			setEnableLoop(false);
		}
		@Override
		public void bindData(View convertView, int position) {
			TextView tv = (TextView)convertView;
			Item item=getItem(position);
			tv.setText(item.name);
			tv.setTag(item);
			// Left is on when the window is scrolled past the start. Right is on when items lie
			// beyond the visible five; for example, 5 items at offset 0 give false, false.
			if(listener!=null){listener.updateArrows(offset>0,offset+getDisplaySize()<items.size());}
		}
		@Override
		public View createView(ViewGroup parent, int position) {
			TextView tv = new TextView(parent.getContext());
			tv.setFocusable(true);
			tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, -6710887));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(this);
			return tv;
		}

		@Override
		public void onClick(View v) {
			Item item=(Item)v.getTag();
			// Type 1 opens the time list, and type 10 starts the hosted child_lock entry.
			if (item.type==1) {
				showTimeOptions();
			}else if (item.type==10) {
				v.getContext().startActivity(EntryRouter.getHostedEntry("child_lock"));
			}
		}
		
	}
	private class TimeAdapter extends ArrayLoopWeightGridAdapter<Integer> implements OnClickListener{
		public TimeAdapter(int displaySize) {
			super(displaySize);
			setOrientation(ORIENTATION_HORIZONTAL);
			setEnableLoop(false);
		}
		@Override
		public void bindData(View convertView, int position) {
			TextView tv = (TextView)convertView;
			Integer item=getItem(position);
			// Comparing the Integer with the int unboxes it, so values are compared, not
			// references.
			if (item==getDuration()) {
				String icon="<font face=\"iconfont\">\u6790</font>";
				StringConfig.setHtmlText(tv, icon + " " + getDisplayName(item));
			}else{
				tv.setText(getDisplayName(item));
			}
			tv.setTag(item);
			if(listener!=null){listener.updateArrows(offset>0,offset+getDisplaySize()<items.size());}
		}
		@Override
		public View createView(ViewGroup parent, int position) {
			TextView tv = new TextView(parent.getContext());
			tv.setFocusable(true);
			tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, -6710887));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
			tv.setGravity(Gravity.CENTER);
			tv.setOnClickListener(this);
			return tv;
		}

		@Override
		public void onClick(View v) {
			Integer duration=(Integer)v.getTag();
			// Clicking the already active duration does nothing, which avoids a second password
			// prompt.
			if (duration!=getDuration()) {
				setDuration(duration);
			}
		}
		
	}
	/**
	 * For 150, hour is 2 and min is 30, giving 2 plus the hour unit, then 30 plus the second
	 * minute unit. 45 gives 45 plus the plain minute unit. 90 always returns its own string, and 0
	 * or less returns an empty string.
	 */
	private String getDisplayName(int duration){
		if (duration>0) {
			int hour=duration/60;
			int min=duration%60;
			if (duration==90) {
				return StringConfig.sHomedOneHourAndAHalf;
			}
			StringBuilder sb=new StringBuilder();
			if (hour>0) {
				sb.append(hour+StringConfig.sHomedHourUnit);
			}
			if (min>0) {
				sb.append(min+(hour>0?StringConfig.sHomedMinuteUnit2:StringConfig.sHomedMinuteUnit));
			}
			return sb.toString();
		}
		return "";
	}

	public interface MenuStateListener {
		public void updateArrows(boolean left, boolean right);
	}
}
