/*
 * Shows a star's related works as a row of poster cards, about seven per screen, and keeps a
 * header TextView supplied by the caller in step with the focused card. setData must run first: it
 * stores the activity and header, then installs a SubjectAdapter whose bindData fills each
 * inflated card, loads its poster through the activity's image fetcher and attaches click and
 * focus handlers. releaseBitmaps walks the cards attached at that moment and frees their images
 * through the same detach routine the adapter uses.
 */
package com.melsadex.join.homed.detail2.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.detail2.CollectUtils;
import com.melsadex.join.homed.detail2.StarDetailActivity;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks.RelatedWorks;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.ui.star.R;

import java.util.List;

public class MessageListComponent extends PortalViewComponent<Program> {
	/**
	 * Header view owned by the caller; focus changes on any card rewrite its text.
	 */
	TextView starText;

	public MessageListComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MessageListComponent(Context context) {
		super(context);
	}
	@Override
	public void initComponent(Activity activity) {
		super.initComponent(activity);
	}
	
	/**
	 * The activity must be a StarDetailActivity, because bindData casts it to reach its image
	 * fetcher; the list is kept by reference and is not copied.
	 */
	public void setData(Activity activity, List<RelatedWorks> starList, TextView text) {
		this.mActivity = activity;
		starText = text;
		this.mAdapter = new SubjectAdapter(starList);
		setAdapter(mAdapter);
	}
	
	/**
	 * Frees images only on the cards attached now; it casts mAdapter to SubjectAdapter, so setData
	 * must have installed one first.
	 */
	public void releaseBitmaps() {
		for(int i = 0; i < getChildCount(); i++) {
			((SubjectAdapter) mAdapter).onViewDetached(getChildAt(i));
		}
	}
	
	public class SubjectAdapter extends ArrayPagerAdapter<RelatedWorks> {

		public SubjectAdapter(List<RelatedWorks> starList) {
			items = starList;
		}

		@Override
		protected void onViewDetached(View view) {
			ImageView contentImage = (ImageView) view.findViewById(R.id.item_img);
			ImageView itemImage = (ImageView) view.findViewById(R.id.tag);
			ImageView itemIcon = (ImageView) view.findViewById(R.id.item_icon);
			ImageWorker.releaseImageView(contentImage);
			ImageWorker.releaseImageView(itemImage);
			ImageWorker.releaseImageView(itemIcon);
		}

		@Override
		public float getPageWidth(int position) {
			// Each card takes 0.14 of the row width, so about seven cards fit on one screen (1 /
			// 0.14 ≈ 7.1).
			return 0.14f;
		}

		@Override
		public View createView(ViewGroup container, int position) {
			return View.inflate(mActivity, R.layout.detail_star_item, null);
		}

		@Override
		public void bindData(View mView, final int position) {
			ImageView contentImage = (ImageView) mView.findViewById(R.id.item_img);
			TextView itemName = (TextView) mView.findViewById(R.id.item_name);
			ImageView itemIcon = (ImageView) mView.findViewById(R.id.item_icon);
			// INVISIBLE hides the title but keeps its layout space.
			mView.findViewById(R.id.item_title).setVisibility(View.INVISIBLE);
			Theme theme = ThemeManager.mainTheme;
			itemName.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0f), new ColorDrawable(Color.TRANSPARENT)));
			itemName.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			
			final RelatedWorks relatedWorks = items.get(position);
			// Stores the work on the card under the StbApp.tag_data key, so code that holds only
			// the view can recover its item.
			mView.setTag(StbApp.tag_data, relatedWorks);
			itemName.setText(relatedWorks.series_name);
			// Without a poster list no image load is started for this card.
			if (relatedWorks.poster_list != null) {
				((StarDetailActivity) mActivity).mFetcher.loadImage(relatedWorks.poster_list.getUrl(), contentImage);
			}
			StarDetailActivity inst = ((StarDetailActivity)mActivity);
			MessageListComponent.this.bindProviderIcon(inst.mFetcher, itemIcon, relatedWorks);
			
			// Every bind overwrites this, so the component's tag holds the most recently bound
			// position, which need not be the focused one.
			MessageListComponent.this.setTag(position);
			mView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the work through CollectUtils before opening it.
					CollectUtils.collectStartData(mActivity, relatedWorks);
					HomedDataManager.openRelatedWork(mActivity, relatedWorks);
				}
			});
			mView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
						// Builds the text "label n/total" with a 1-based position; items.size() is
						// read when focus arrives, not when the card was bound.
						SpannableString spanText = new SpannableString(MessageListComponent.this.getResources().getString(R.string.detail_star_message) + " " + (position + 1) + "/" + items.size());
						// Only the slash and the total are drawn at 80%. For example, with 12
						// items the suffix "/12" is three characters, so the span starts at length
						// − 2 − 1.
						spanText.setSpan(sizeSpan, spanText.length() - (items.size()+"").length() -1, spanText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						starText.setText(spanText);
						itemName.setSelected(true);
					} else {
						// On focus loss the header falls back to the bare label with no counter.
						starText.setText(MessageListComponent.this.getResources().getString(R.string.detail_star_message));
						itemName.setSelected(false);
					}
				}
			});
		}
	}
}
