/*
 * Splits members into pages of eight. Each page is an inflated layout whose WeightGridLayout gets
 * a MemberWeightGridAdapter over that page's slice, and the pager removes the page view again in
 * destroyItem.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.user.jx.bean.Member;
import com.melsadex.join.homed.stb.user.utils.PageUtils;
import com.melsadex.join.ui.user.R;

import java.util.List;

public class MemberPagerAdapter extends BasePagerAdapter<Member> {
	private Context mContext;
	private List<Member> mMembers;
	public static final int COLUMNS = 8;
	
	public MemberPagerAdapter(Context context, List<Member> members) {
		this.mContext = context;
		this.mMembers = members;
	}
	
	@Override
	public int getCount() {
		int count = mMembers == null ? 0 : mMembers.size();
		// The page count comes from PageUtils for eight members per page; a null list counts as
		// zero members.
		return PageUtils.caculatePage(count, COLUMNS);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// The key object returned by instantiateItem is the page view itself.
		return arg0 == arg1;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.user_collection_vp_item, null);
		WeightGridLayout collectionGv = (WeightGridLayout) view.findViewById(R.id.collection_gv);
		collectionGv.setClipToPadding(false);
		// With 19 members, page 2 spans 16 to 24, clamped to 19, so it holds three members.
		int fromIndex = position * COLUMNS;
		int toIndex = (position + 1) * COLUMNS;
		if(toIndex > mMembers.size()) {
			toIndex = mMembers.size();
		}
		// The slice is a subList view backed by mMembers, not a copy.
		List<Member> datas = mMembers.subList(fromIndex, toIndex);
		MemberWeightGridAdapter adapter = new MemberWeightGridAdapter(mContext, datas);
		// Listeners are handed over when a page is created, so a later listener change reaches
		// only pages created after it.
		adapter.setOnItemClickListener(getClickListener());
		adapter.setOnFocusListener(getFocusListener());
		collectionGv.setAdapter(adapter);
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
