/*
 * Shows one line of text telling the viewer which kind of playback switch is under way. onShow
 * reads the shown value, which may be a plain Integer code or a ReWatchInfo carrying one, and
 * showInfo maps codes 1–7 to a message.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ReWatchInfo;

public class VodRewatchTextFragment extends BaseFragment
{

	public TextView mValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root)
	{
		View view;
		view = inflater.inflate(R.layout.vod_rewatch, null);
		mValue = (TextView) view.findViewById(R.id.rewatchtext);
		return view;
	}

	@Override
	public void onDataChange(int type, Object data)
	{

	}

	@Override
	public void onRefresh()
	{

	}

	@Override
	public void onHide()
	{
	}

	@Override
	public void onShow()
	{
		if (getValue() instanceof Integer)
		{
			// The shown value is unboxed straight from Object, which works only because of the
			// instanceof check above.
			int resource = (int) getValue();
			showInfo(resource);
		}
		if (getValue() instanceof ReWatchInfo)
		{
			Log.d(TAG, "show re watch info");
			ReWatchInfo reWatchInfo = (ReWatchInfo) getValue();
			showInfo(reWatchInfo.resource);
		}
	}

	private void showInfo(int resource)
	{
		// Codes 1, 4 and 5 share one message and 2 and 3 share another; any other code leaves the
		// previous text in place.
		switch (resource)
		{
			case 1:
			case 4:
			case 5:
			{
				mValue.setText("正在切换其它节目...");
				break;
			}
			case 2:
			case 3:
			{
				mValue.setText("正在切换重播...");
				break;
			}
			case 7:
			{
				mValue.setText("正在为您播放下一集...");
				break;
			}
			case 6:
			{
				mValue.setText("正在切换到重头看...");
				break;
			}
		}
	}
}
