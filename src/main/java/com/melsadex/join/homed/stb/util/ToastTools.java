/*
 * Shows short on-screen messages. One method wraps the platform's standard text toast with a 0/1
 * duration code. The other inflates a two-line layout, fills or hides each line, and shows it at
 * the bottom centre.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melsadex.join.homed.stb.R;

/**  
 * 提示信息
 */
public class ToastTools {
	
	/**   
	 * 系统默认toast，显示时间有LENGTH_SHORT 和LENGTH_LONG两个值
	 * @param context
	 * @param msg 要显示的提示信息
	 * @param showTime 
	 */
	public static void showDefaultToast(final Context context, String msg,int showTime) {
		Toast toast = null;
		// A showTime of 0 picks the short platform duration and 1 picks the long one.
		if (showTime == 0) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else if (showTime == 1) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		}
		toast.show();
	}

	/**   
	 * 自定义toast显示信息
	 * @param context
	 * @param msg1 要显示的提示信息1
	 * @param msg2 要显示的提示信息2
	 */
	public static void showToastInfo(final Context context, String msg1, String msg2) {
		View v = View.inflate(context, R.layout.vod_toast_view3, null);
		TextView mRessult1 = (TextView) v.findViewById(R.id.showinfo1);
		TextView mRessult2 = (TextView) v.findViewById(R.id.showinfo2);
		// A null message hides its line with GONE, so a single non-null message shows alone with
		// no blank line left in its place.
		if (msg1 != null) {
			mRessult1.setText(msg1);
		} else {
			mRessult1.setVisibility(View.GONE);
		}
		if (msg2 != null) {
			mRessult2.setText(msg2);
		} else {
			mRessult2.setVisibility(View.GONE);
		}
		Toast toast = new Toast(context);
		// Anchored at the bottom centre with zero x and y offsets.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(2000);
		toast.setView(v);
		toast.show();// 显示toast

	}

}
