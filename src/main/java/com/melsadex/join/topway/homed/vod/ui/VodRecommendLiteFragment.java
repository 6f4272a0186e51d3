/*
 * Shows a single line of related programmes in a vertical pager under a bottom shadow. Each onShow
 * rebuilds the line from the activity's recommend manager (position 0, trimmed to the configured
 * maximum) and binds it through LineAdapter; onHide detaches the adapter, so the next show creates
 * a fresh one. calcHeight turns an entry type into a pixel height and stores it as a fraction of
 * mPagerHeight, which the adapter returns as the page size.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.BaseMenuLine;
import com.melsadex.join.topway.homed.vod.ui.homed.MenuLineEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a single line of related recommendations in a vertical pager.
 */
public class VodRecommendLiteFragment extends BaseFragment {
	protected VerticalViewPager2 pager;
	protected ImageFetcher imageFetcher;
	protected List<MenuLineEntry> lineEntries;
	protected TextView hint;
	protected ThemeManager.Theme theme;
	protected View bottom_wrap;
	/**
	 * Divisor for every heightFactor in calcHeight; a page whose height equals it fills the pager.
	 */
	protected float mPagerHeight = 330.0F;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) 
	{
		// Inflated without a parent, so layout params from the XML root are not resolved against a
		// container.
		View v = inflater.inflate(R.layout.vod_frag_menu, null);
		pager = (VerticalViewPager2) v.findViewById(R.id.pager);
		pager.setFocusItemOffset(0);
		bottom_wrap = v.findViewById(R.id.bottom_wrap);
		hint = (TextView) v.findViewById(R.id.hint);
		theme = ThemeManager.mainTheme;
		View shadow=v.findViewById(R.id.shadow_bottom);
    	Drawable shadowImg = theme.syncGetImgOrGradient("recommend_lite_shadow");
    	// Uses the theme's "recommend_lite_shadow" image or gradient when present, otherwise a
    	// built-in top-to-bottom gradient going from transparent to opaque black.
    	if (shadowImg==null) {
    		shadowImg =StaticResources.buildRoundRect(new int[]{0, 0xbb000000,0xe1000000,0xee000000,0xf0000000,0xff000000},
    			GradientDrawable.Orientation.TOP_BOTTOM, 0);
		}
    	shadow.setBackgroundDrawable(shadowImg);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) bottom_wrap.getLayoutParams();
		// Pushes the bottom area 390dp down so only the lower part of the screen holds the line.
		mlp.topMargin = SysUtils.dp2px(390);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new fetcher is created per activity creation and stopped in onDestroyView; every line
		// view gets it in createView.
		imageFetcher = SharedImageFetcher.getNewFetcher(getActivity(), 1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// UP opens ID_UI_VOD_SHIFT. Left, right and down are swallowed with no action. Every other key goes
		// to the base class.
		boolean consumed = true;
		// modify the UI Manager.
		switch (keyCode) {
		case (KeyEvent.KEYCODE_DPAD_UP):
			getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT);
			break;
		case (KeyEvent.KEYCODE_DPAD_RIGHT):
		case (KeyEvent.KEYCODE_DPAD_LEFT):
		case (KeyEvent.KEYCODE_DPAD_DOWN):
			break;
		default:
			// Only keys outside the four directions go to the base class; LEFT, RIGHT and DOWN
			// stay consumed and do nothing.
			consumed = super.onKeyDown(keyCode, event);
			break;
		}

		return consumed;
	}

	@Override
	public void onShow() {
		super.onShow();
		setupContentAdapter();
		pager.requestFocus();
	}

	@Override
	public void onHide() {
		super.onHide();
		// Clearing the adapter makes the next setupContentAdapter build a new LineAdapter instead
		// of reusing one.
		pager.setAdapter(null);
	}

	@Override
	public void onDestroyView() {
		imageFetcher.stopFetcher();
		pager.setAdapter(null);
		super.onDestroyView();
	}

	protected void setupContentAdapter() {
		pager.setFocusable(true);
		// The cast assumes any adapter on this pager is a LineAdapter, which holds because only
		// this class sets it.
		LineAdapter ladapter = (LineAdapter) pager.getAdapter();
		lineEntries = generateMenuEntries();
		if (ladapter == null)
			pager.setAdapter(new LineAdapter(lineEntries));
		else
			ladapter.setItems(lineEntries);
	}

	/**
	 * Sets the entry's current index and a padding of 26, chooses a height by type (default 320),
	 * and stores height / mPagerHeight; e.g. type 2 gives 250 / 330 ≈ 0.76 of the pager.
	 */
	private MenuLineEntry calcHeight(MenuLineEntry menuLineEntry)
	{
		int h=320;
		menuLineEntry.currentIdx=getVodActivity().getCurrentIdx();
		menuLineEntry.padding=26;
		switch (menuLineEntry.type) {
		case 7:
			h = 114;
			break;
		case 2:
			h = 250;
			break;	
		case 1:
			{
				@SuppressWarnings("unchecked")
				List<Program> pl = (List<Program>) menuLineEntry.data;
				Log.d(TAG,"calcHeight data size="+(pl!=null?pl.size():0));
				// Type 1 uses the short 125 height only for a non-null list of at most 10
				// programmes; a null list falls to 180.
				if(pl!=null &&pl.size()<=10)
					h = 125;
				else
					h = 180;
			}
			break;
		case 4:
			{
				@SuppressWarnings("unchecked")
				List<Program> pl = (List<Program>) menuLineEntry.data;
				// Type 4 is 265 for at most 9 programmes, else 320; a null list also gets 320.
				if(pl!=null &&pl.size()<=9)
					h = 265;
				else
					h = 320;
			}
			break;
		case 5:
			h = 312;
			break;
		}
		menuLineEntry.heightFactor=h / mPagerHeight;
		return menuLineEntry;
	}

    protected class LineAdapter extends ArrayPagerAdapter<MenuLineEntry> implements ViewPager2.FastRebind
    {
        public LineAdapter(List<MenuLineEntry> items) {
            setItems(items);
        }

        @Override
        public void bindData(View page, int position) {
            BaseMenuLine v = (BaseMenuLine) page;
            MenuLineEntry item = getItem(position);
            // The bound position is written into the entry itself before the line view receives
            // it.
            item.bindPosition=position;
            v.setLineEntry(item);
            v.setTag(item);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public MenuLineEntry getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getPageType(int position) {
            MenuLineEntry nEntry = getItem(position);
            return nEntry.type;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            BaseMenuLine v = MenuLineEntry.createLine(container, getItem(position));
            v.setImageFetcher(imageFetcher);
            return v;
        }

        @Override
        protected void onViewDetached(View view) {
            // Bitmaps are released when a page leaves the pager; the shared fetcher reloads them
            // on rebind.
            if (view instanceof BaseMenuLine)
                ((BaseMenuLine) view).releaseBitmaps();
        }

        @Override
        public float getPageWidth(int position) {
            // Although named width, this fraction comes from calcHeight and sizes pages in the
            // vertical pager.
            return getItem(position).heightFactor;
        }
    };

	private List<MenuLineEntry> generateMenuEntries()
	{
		List<MenuLineEntry> list = new ArrayList<MenuLineEntry>();
		// Only recommend position 0 is used, titled with the "related" string and capped by
		// sDetailsMaxRecommends.
		addProgramList(list, 0, StringConfig.sHomedRecommendRelate, BusinessConfig.sDetailsMaxRecommends);
		return list;
	}

	private boolean addProgramList(List<MenuLineEntry> list, int posId, String title, int max) {
		List<Program> recommends = getVodActivity().mRecommendManager.getProgramList(posId);
		if (recommends != null && recommends.size() > 0) {

			// limit the list to the configured maximum
			if (max > 0 && max < recommends.size() - 1)
				recommends = recommends.subList(0, BusinessConfig.sDetailsMaxRecommends);
			// Scene tags "S7" are applied to the trimmed list before the entry is built.
			StaticResources.processSceneTags("S7", recommends);
			// Entries are always type 2 here, so calcHeight gives them height 250.
			list.add(calcHeight(new MenuLineEntry(2, title, recommends)));
			return true;
		}
		// An empty or missing list adds nothing, leaving the pager with no pages.
		return false;
	}

}
