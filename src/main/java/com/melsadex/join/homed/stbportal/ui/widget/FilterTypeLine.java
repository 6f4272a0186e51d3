/*
 * Shows up to six category names from the filter config of the parent label's content type, as a
 * row of text tiles. setLineEntry reuses a response cached in entry.data, or otherwise requests
 * the filter list. The callback searches the first keyword list for the filter with type id 1 and
 * caches the response only when that filter has items. Each show builds a fresh pager adapter.
 * Focus changes go through the host, which refreshes the title.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.filter.FilterInfo;
import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.lib.data.filter.KeyWordsList;
import com.melsadex.join.homed.lib.data.filter.RespKeyWordsList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.ext.R;

import java.util.List;

public class FilterTypeLine extends BaseLine {
	/**
	 * Every tile takes the same page width, whatever its position.
	 */
	ProgramAdapter.AdapterHost host = new ProgramAdapter.SimpleAdapterHost() {
		@Override
		public float getPageWidth(int position) {
			return 0.15194346F;
		}
		@Override
		public void onFocusChange(final View v, boolean hasFocus) {
			v.post(new Runnable() {
				@Override
				public void run() {
					updateTitleDisplay();
				}
			});
		}
		
		@Override
		public String getImgKey(int position) {
			return isNormalLine() ? BusinessConfig.sListPosterDefaultImg : super.getImgKey(position);
		}
	};
	
	public FilterTypeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setLineEntry(LineEntry entry) {
		super.setLineEntry(entry);
		
		// A cached response skips the request. Only a response with a category filter is cached,
		// so a response without one leads to a new request on the next bind.
		if (entry.data == null) {
			getData();
		}else {
			showItems((RespKeyWordsList) entry.data);
		}
	}
	
	void getData(){
    	// 请求数据
    	ServiceHelper sHelper = HomedDataManager.sHelper;
    	sHelper.setRootUrl(HomedAPI.CONFIG_FILTER_GET_LIST);
    	sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    	Request params = new Request();
    	// The filter list is requested for the parent label's content type.
    	params.contenttype = lineEntry.parent.label.program_property.content_type;
    	params.accesstoken = HomedDataManager.getToken();
		sHelper.callServiceAsync(getContext(), params, RespKeyWordsList.class, new ServiceHelper.ResponseHandlerT<RespKeyWordsList>() {
			public void onResponse(boolean success, RespKeyWordsList result) {
				// Only a successful, non-empty list reaches showItems, which reads its first
				// element.
				if (success && result.isSuccess() && result.list != null && result.list.size() > 0) {
					showItems(result);
				}else{
					showEmpty();
				}
			}
		});
    }
	
	/**
	 * Parameters sent with the filter list request.
	 */
	public static class Request {
		public String accesstoken;
		public long contenttype;
	}
	
	protected void showItems(RespKeyWordsList result) {
		KeyWordsList kList = result.list.get(0);
		if (kList.filter_info != null) {
			for (FilterInfo fi : kList.filter_info) {
				// Type id 1 marks the category filter. The first such filter with items is shown,
				// and the search stops there.
				if (fi.type.id == 1 && fi.items != null && fi.items.size() > 0) {// 分类
					lineEntry.data = result;
					showItems(fi.items);
					return;
				}
			}
		}
		showEmpty();
	}
	
	private void showItems(List<ItemType> list) {
		ItemAdapter adapter = new ItemAdapter();
		// At most six names are shown; for example, nine categories show the first six.
		adapter.setItems(list.subList(0, Math.min(6, list.size())));
		hPagerView.setCurrentItem(0);
		hPagerView.setAdapter(adapter);
	}
	
	private void showEmpty() {
	}
	
	class ItemAdapter extends ArrayPagerAdapter<ItemType> implements OnFocusChangeListener {
		
		@Override
		public void bindData(View child, int position) {
			ItemType data = getItem(position);
			TextView text = (TextView) child;
			text.setText(data.name);
		}

		@Override
		public View createView(ViewGroup container, int position) {
			TextView view = new TextView(container.getContext());
			view.setBackgroundColor(Color.argb(38, 255, 255, 255));
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER);
			view.setFocusable(true);
			// The focus frame and zoom come from the theme when the view is created and are stored
			// on the view's focus tag.
			FocusConfig fc = new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom);
			view.setTag(StbApp.tag_focus_type, fc);
			view.setOnFocusChangeListener(this);
			return view;
		}

		@Override
		public float getPageWidth(int position) {
			return host.getPageWidth(position);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			host.onFocusChange(v, hasFocus);
		}
		
	}
}
