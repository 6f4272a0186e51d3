/*
 * Shows the child categories of a program label as a grid of named poster tiles, and clicking a
 * tile opens the menu for that category. setLineEntry reads the line's theme config, adjusts the
 * title and grid margins, picks which label's children to show, and hands at most itemCount of
 * them to an ItemAdapter that is created once per grid. The adapter asks the host for grid size,
 * theme and click and focus handling. An ItemState tagged on each tile records its data and
 * whether its image loaded, so rebinding the same data skips a reload.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.ProgramTypeView;

import java.util.List;

public class ColumnLine extends BaseLine {
	/**
	 * The grid size comes from lineConfig when it sets one, and from the base host otherwise. The
	 * title refresh is posted, so it runs on a later pass once focus has moved.
	 */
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
		public int getGridXSize() {
			return lineConfig != null && lineConfig.xSize != null ? lineConfig.xSize : super.getGridXSize();
		}
		@Override
		public int getGridYSize() {
			return lineConfig != null && lineConfig.ySize != null ? lineConfig.ySize : super.getGridYSize();
		}
		@Override
		public boolean onClick(View v) {
			// A tile's plain tag is its ProgramType, set at the end of bindData. A click opens
			// that category within its parent's menu.
			ProgramType child = (ProgramType) v.getTag();
			PortalConfig.openMenu(v.getContext(), child.parent, child);
			return true;
		}
	};

	public ColumnLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ColumnLine(Context context, int pageId) {
		super(context, pageId);
	}

	protected ThemeManager.PortalLine lineConfig;
	@Override
	public void setLineEntry(LineEntry entry) {
		// Assigned before the super call so that lineConfig already holds this entry's config
		// during that call.
		lineConfig = entry.lineConfig;

		super.setLineEntry(entry);
		
		if (lineConfig != null) {
			titleView.setVisibility(lineConfig.hideTitle ? View.GONE : View.VISIBLE);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) hGridView.getLayoutParams();
			// With the title hidden the grid sits at the top with no margin; otherwise it leaves a
			// 20dp gap below the title.
			mlp.topMargin = SysUtils.dp2px(lineConfig.hideTitle ? 0 : 20);
			if (lineConfig.gridHeightDp != null) {
				mlp.height = SysUtils.dp2px(lineConfig.gridHeightDp);
			}
			hGridView.setLayoutParams(mlp);
		}
		
		// A parent of type 5 shows the children of the entry's own label; any other parent type
		// shows the children of the parent's label.
		ProgramType dataLabel = (entry.parent.type == 5) ? entry.label : entry.parent.label;
		if (dataLabel == null || dataLabel.children == null) {
			showEmpty();
			
		}else {
			List<ProgramType> list = dataLabel.children;
			if (list != null && list.size() > 0) {
				showItems(list);
				
			} else {
				showEmpty();
			}
		}
	}
	
	private void showItems(List<ProgramType> list) {
		ItemAdapter adapter = (ItemAdapter) hGridView.getAdapter();
		if (adapter == null) {
			adapter = new ItemAdapter(host, imgFetcher);
			hGridView.setAdapter(adapter);
		}
		// The count is capped at itemCount, or at 6 without a config. For example, 10 children
		// with itemCount 4 show 4, and 3 children show 3.
		adapter.setItems(list.subList(0, Math.min(lineConfig == null ? 6 : lineConfig.itemCount, list.size())));
	}
	
	private void showEmpty() {
		
	}
	
	public static class ItemAdapter extends ArrayLoopWeightGridAdapter<ProgramType> implements OnFocusChangeListener, View.OnClickListener {
		static final String TAG = ColumnLine.class.getSimpleName();
		
		ImageFetcher imgFetcher;
		ProgramAdapter.AdapterHost host;
		public ItemAdapter(ProgramAdapter.AdapterHost host, ImageFetcher imgFetcher) {
			// Capacity is columns times rows, read from the host once here; for example, a 6x1
			// grid holds 6 items. Looping is off, so the grid stops at the last item.
			super(host.getGridXSize() * host.getGridYSize());
			this.imgFetcher = imgFetcher;
			setEnableLoop(false);
			setLineSize(host.getGridXSize());
			setOrientation(ORIENTATION_VERTICAL);
			this.host = host;
		}

		@Override
		public void bindData(View child, int position) {
			ProgramType data = getItem(position);
			ProgramTypeView chooseView = (ProgramTypeView) child;
			chooseView.setName(data.name);
			ThemeManager.Theme theme = host.getTheme();

			// Per-tile state sits under tag_position because the plain tag is overwritten with the
			// data at the end of this method.
			ItemState state = (ItemState) child.getTag(R.id.tag_position);
    		if (state == null) {
    			state = new ItemState();
    			state.data = data;
    			child.setTag(R.id.tag_position, state);
    		}else if (state.data != data) {
    			// 不一样的话要重新加载
    			state.imageLoaded = false;
    			state.data = data;
    		}else if (chooseView.getDrawable(null) == null) {
    			state.imageLoaded = false;
    		}

    		// 异步载入图片
    		if (host.bindImage() && theme.isImageFocus() && data.poster_list != null) {
	    		String url = null;
    			url = data.poster_list.getUrl(PosterSizeConfig.map("258x120"));
    			if (!TextUtils.isEmpty(url) && !state.imageLoaded ) {
    				final ItemState fState = state;
    				BaseImageFetchTask imgTask = imgFetcher.getBaseTask(url);
    			    imgTask.setListener(new ImageFetchListener(){
    					@Override
    					public void OnComplete(int result) {
    						// Only result 0 marks the image as loaded; any other result leaves the
    						// flag false, so the next bind tries again.
    						if (result == 0) {
    							fState.imageLoaded = true;
    						}
    					}
    			    });
    				imgFetcher.loadDrawable(imgTask, chooseView);
			    }
    		}
    		// The click handler reads this tag back as the ProgramType.
    		child.setTag(data);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View createView(ViewGroup container, int position) {
			ProgramTypeView chooseView = new ProgramTypeView(container.getContext());
			ThemeManager.Theme theme = host.getTheme();
			chooseView.mCornerRadius = StbApp.dp2px(theme.posterCornerRaiusDp);
			chooseView.setNameSize(StbApp.dp2px(theme.textDp28));
			chooseView.setNameColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			// A tile without an image shows a two-state background built from the theme focus
			// color and a translucent white.
			chooseView.setDefaultDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, Color.parseColor("#26FFFFFF")));
			chooseView.setTypeface(theme.primaryTypeface);
			if (host.getTheme().isImageFocus()) {
				FocusConfig fc =  new FocusConfig(R.drawable.portal_focus_rect).zoom(host.getTheme().posterFocusZoom);
				chooseView.setTag(R.id.tag_focus_type, fc);
			}
			chooseView.setFocusable(true);
			chooseView.setOnFocusChangeListener(this);
			chooseView.setOnClickListener(this);
			return chooseView;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			host.onFocusChange(v, hasFocus);
		}

		@Override
		public void onClick(View v) {
			host.onClick(v);
		}
		
		/**
		 * The same 20dp gap, converted once per adapter, separates tiles both horizontally and
		 * vertically.
		 */
		int dp20 = SysUtils.dp2px(20);
		@Override
		public int getXSpace() {
			return dp20;
		}

		@Override
		public int getYSpace() {
			return dp20;
		}
		
	}
	
    /**
     * Held per tile view. data is compared by reference to detect a rebind to a different item.
     */
    static public class ItemState {
    	public boolean imageLoaded;
    	public ProgramType data;
	}
    
}
