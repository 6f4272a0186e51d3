/*
 * A list adapter that shows each member's icon and name in a grid cell, reusing cell views through
 * a MemberHolder stored as the view tag. It reads the list it was given directly, without copying
 * it.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.stb.user.jx.bean.Member;
import com.melsadex.join.ui.user.R;

import java.util.List;

public class MemberGridAdapter extends BaseAdapter {
	private Context mContext;
	private ImageFetcher mFetcher;
	private List<Member> mMembers;
	
	public MemberGridAdapter(Context context, List<Member> members) {
		this.mContext = context;
		this.mMembers = members;
		mFetcher = SharedImageFetcher.getSharedFetcher(context);
	}
	
	@Override
	public int getCount() {
		// A null member list is treated as empty.
		return mMembers == null ? 0 : mMembers.size();
	}

	@Override
	public Object getItem(int position) {
		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberHolder holder = null;
		// A new cell is inflated only when no view is offered for reuse.
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_grid_member_item, null);
			holder = new MemberHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (MemberHolder) convertView.getTag();
		}
		
		Member member = mMembers.get(position);
		// An empty icon URL skips the image load and releases the icon, with any load still
		// running for the row's previous member.
		if(!TextUtils.isEmpty(member.getIconUrl())) {
			mFetcher.loadImage(member.getIconUrl(), holder.iconIv);
		} else {
			ImageWorker.releaseImageView(holder.iconIv);
		}
		
		// A show_name of 1 shows the user name; any other value shows the nick name.
		if(member.getShow_name() == 1) {
			holder.nameTv.setText(member.getUser_name());
		} else {
			holder.nameTv.setText(member.getNick_name());
		}
		
		return convertView;
	}
	
	/**
	 * Caches the icon and name views so findViewById runs once per inflated cell.
	 */
	static class MemberHolder {
		ImageView iconIv;
		/**
		 * 用户名
		 */
		TextView nameTv;
		
		public MemberHolder(View v) {
			iconIv = (ImageView) v.findViewById(R.id.icon_iv);
			nameTv = (TextView) v.findViewById(R.id.name_tv);
		}
	}

}
