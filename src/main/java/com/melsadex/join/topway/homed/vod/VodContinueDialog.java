/*
 * Builds and shows a full-screen translucent dialog that offers to resume a video from its saved
 * position or to start it again. It fills in the title, a preview image loaded from a URL and the
 * resume time, then gives focus to the restart button. The choice is reported through
 * OnDialogResult: each button dismisses the dialog before calling its listener method, and
 * cancelling calls onCacnel. The shown dialog is returned to the caller.
 */
package com.melsadex.join.topway.homed.vod;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VodContinueDialog {

	static String TAG = VodContinueDialog.class.getSimpleName();

	public static Dialog showContinueDialog(Context context, String name,
			String iframeUrl, long off_time, long play_time,
			final OnDialogResult listener){
		Log.d(TAG, name + ", " + iframeUrl);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		// Formatting in GMT makes the pattern print an elapsed duration rather than a local clock
		// time: an off_time of 3725 seconds shows as 01:02:05.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		final Dialog dlg = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {

				// The three volume keys are consumed here and do not reach the default dialog key
				// handling; all other keys do.
				switch (keyCode) {

				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					return true;

				}

				return super.onKeyDown(keyCode, event);
			}

		};

		dlg.setContentView(R.layout.vod_frag_continue);

		SelectorRelativeLayout root = (SelectorRelativeLayout) dlg.findViewById(R.id.root);
		root.getViewGroupSelector().setSelector(context.getResources().getDrawable(R.drawable.live_wx_focus));
		ImageView img = (ImageView) dlg.findViewById(R.id.img);

		SharedImageFetcher.getSharedFetcher(context).loadImage(iframeUrl, img);
		TextView nameTxt = (TextView) dlg.findViewById(R.id.name);
		TextView txt = (TextView) dlg.findViewById(tvkit.item.R.id.text);

		// Runs from opaque black at the bottom to fully transparent at the top; the same drawable
		// is set behind both text views.
		GradientDrawable bg = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xFF000000, 0x00000000 });
		nameTxt.setBackgroundDrawable(bg);
		nameTxt.setSelected(true);
		txt.setBackgroundDrawable(bg);

		nameTxt.setText(name);
		// off_time is in seconds, while Date takes milliseconds.
		txt.setText("观看至 " + sdf.format(new Date(off_time * 1000)));

		dlg.findViewById(R.id.btn_continue).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// dismiss does not fire the cancel listener, so a click runs only
						// onContinue.
						dlg.dismiss();
						listener.onContinue();
					
					}
				});

		TextView btn_restart = (TextView) dlg.findViewById(R.id.btn_restart);
		// The restart button, not the continue button, gets the initial focus.
		btn_restart.requestFocus();
		btn_restart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dlg.dismiss();
				listener.onRestart();
			
			}
		});

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {

				listener.onCacnel();
			
			}
		});

		dlg.show();

		return dlg;
	}

	public interface OnDialogResult {

		void onContinue();

		void onRestart();

		void onCacnel();
	}
}
