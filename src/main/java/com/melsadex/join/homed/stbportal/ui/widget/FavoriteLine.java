package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.favorite.RespFavoriteList2;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteLine extends BaseLine {
	ProgramAdapter.AdapterHost host = new BaseLine.BaseLineAdapterHost() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			v.post(new Runnable() {
				@Override
				public void run() {
					updateTitleDisplay();
				}
			});
		}
		
		@Override
		public int getItemLayoutId() {
			return layout;
		}
		@Override
		public float getPageWidth(int position) {
			// On odd lines the first cell is wider and spans two grid columns; every other cell
			// uses the standard width.
			return isOddLine() && position == 0 ? 0.32155478F : 0.15194346F;  
		}
		@Override
		public int getGridChildXSize(int position) {
			return isOddLine() && position == 0 ? 2 : super.getGridChildXSize(position);
		}
		/**
		 * Six columns, as the page widths above share the line (a wide first cell takes two), unless the
		 * theme's line sets its own: with as many columns as cells, a wide first cell left the last one
		 * no room.
		 */
		@Override
		public int getGridXSize() {
			ThemeManager.PortalLine config = lineEntry != null ? lineEntry.lineConfig : null;
			return config != null && config.xSize != null && config.xSize > 0 ? config.xSize : 6;
		}
		@Override
		public int getGridXSpace() {
			ThemeManager.PortalLine config = lineEntry != null ? lineEntry.lineConfig : null;
			return SysUtils.dp2px(config != null && config.xSpace != null ? config.xSpace : 20);
		}
		@Override
		public String getImgKey(int position) {
			// The wide first cell of an odd line takes the landscape poster.
			return isOddLine() && position == 0 ? BusinessConfig.sListPosterDefaultHorizontalImg : BusinessConfig.sListPosterDefaultImg;
		}
		@Override
		public boolean onClick(View v) {
			ItemHolder item = (ItemHolder) v.getTag();
			// Only the trailing "全部" action is handled here and opens the favorites tab of the
			// user center. Other items return false and are left to the default handling.
			if (item.data instanceof SpecialAction) {
				Intent intent = EntryRouter.getUserCenter();
				intent.putExtra("extra_fragment", 2);// 收藏
				// NEW_TASK lets the start succeed even when the view's context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
				return true;
			}
			return false;
		}
	};
	
	public FavoriteLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavoriteLine(Context context, int layout) {
		super(context, layout);
	}
	
	@Override
	public void setLineEntry(LineEntry entry) {
		super.setLineEntry(entry);
		// Rebinds existing cells to the new entry. The list itself is fetched in
		// onAttachedToWindow.
		if (hGridView != null) {
			ProgramGridAdapter adapter = (ProgramGridAdapter) hGridView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		// A rebind of a shown line (the portal coming back) fetches again: a film favourited
		// meanwhile shows.
		if (getWindowToken() != null) {
			getData();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Fetches again on every attach, so the list is current each time the line is shown.
		getData();
	}

	void getData(){
    	// 请求数据
    	// A helper of its own: the shared one may have been left answering from its cache, which
    	// would keep showing the favourites of an earlier visit.
    	ServiceHelper sHelper = ServiceHelper.createOneHelper();
    	sHelper.setRootUrl(HomedAPI.FAVORITE_GET_LIST);
    	sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    	RequestParams params = HomedDataManager.getRequestParams();
		params.put("pageidx", "1");
		// Odd lines ask for one item fewer because the first cell takes two columns. With the
		// appended "全部" item, that gives 5 cells on odd lines and 6 otherwise.
		params.put("pagenum", isOddLine() ? "4" : "5");
		params.put("type", "2");// 收藏的类型
		sHelper.callServiceAsync(getContext(), params, RespFavoriteList2.class, new ServiceHelper.ResponseHandlerT<RespFavoriteList2>() {
			public void onResponse(boolean success, RespFavoriteList2 result) {
				// Any failure still shows the "全部" entry, through showEmpty.
				if (success && result.isSuccess() && result.favorite_list != null) {
					showItems(result);
				}else{
					showEmpty();
				}
			}
		});
    }
	
	protected void showEmpty() {
		 List<Program> list = new ArrayList<Program>();
		 showItems(list);
	}
	
	protected void showItems(RespFavoriteList2 result) {
		lineEntry.data = result;
		// Copied because showItems appends to the list. This keeps result.favorite_list, now held
		// in lineEntry.data, unchanged.
		showItems(new ArrayList<Program>(result.favorite_list));
	}
	
	private void showItems(List<Program> list) {
		// The action is always the last item, even in an empty list.
		list.add(new SpecialAction("全部", -1, getResources().getDrawable(R.drawable.portal_ic_all)));
		ProgramGridAdapter adapter = (ProgramGridAdapter) hGridView.getAdapter();
		if (adapter == null) {
			adapter = new ProgramGridAdapter(imgFetcher, host, list);
			hGridView.setAdapter(adapter);
		}else {
			adapter.setItems(list);
		}
	}
	
}
