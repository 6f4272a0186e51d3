/*
 * Shows a star's related music works as a row of wider poster cards, about four and a half per
 * screen, with a header TextView that names the section and gives the focused card's place.
 * setData stores the activity and header and installs a SubjectAdapter that binds each card's
 * name, title, poster and provider icon and attaches click and focus handlers. Focusing a card
 * animates its name in through the component's shared anim field. releaseBitmaps frees the images
 * of the cards attached at that moment.
 */
package com.melsadex.join.homed.detail2.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks.RelatedWorks;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.ui.star.R;

import java.util.List;

public class MusicListComponent extends PortalViewComponent<Program> {
	TextView starText;

	public MusicListComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MusicListComponent(Context context) {
		super(context);
	}
	@Override
	public void initComponent(Activity activity) {
		super.initComponent(activity);
	}
	
	/**
	 * The activity must be a StarDetailActivity, since bindData casts it to reach mFetcher.
	 */
	public void setData(Activity activity, List<RelatedWorks> starList, TextView text) {
		this.mActivity = activity;
		starText = text;
		this.mAdapter = new SubjectAdapter(starList);
		setAdapter(mAdapter);
	}
	
	/**
	 * Casts mAdapter, so call it only after setData has installed a SubjectAdapter.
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
			// Frees the poster and the provider icon of a card.
			ImageView contentImage = (ImageView) view.findViewById(R.id.item_img); 
			ImageView itemIcon = (ImageView) view.findViewById(R.id.item_icon);
			ImageWorker.releaseImageView(contentImage); 
			ImageWorker.releaseImageView(itemIcon);
		}

		@Override
		public float getPageWidth(int position) {
			// Each card takes 0.22 of the row width: 1 / 0.22 ≈ 4.5 cards on screen.
			return 0.22f;
		}

		@Override
		public View createView(ViewGroup container, int position) {
			return View.inflate(mActivity, R.layout.detail_music_item, null);
		}

		@Override
		public void bindData(View mView, final int position) {
			ImageView contentImage = (ImageView) mView.findViewById(R.id.item_img);
			TextView itemName = (TextView) mView.findViewById(R.id.item_name);
			TextView itemTitle = (TextView) mView.findViewById(R.id.item_title);
			ImageView itemIcon = (ImageView) mView.findViewById(R.id.item_icon);
			Theme theme = ThemeManager.mainTheme;
			itemName.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPosterFocusDrawable(0f), new ColorDrawable(Color.TRANSPARENT)));
			itemName.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			
			final RelatedWorks relatedWorks = items.get(position);
			mView.setTag(StbApp.tag_data, relatedWorks);
			itemName.setText(relatedWorks.series_name);
			
			// When HomedAPI.sVersion is at least 0x20600, the title shows the text from
			// processTextTag and is hidden when that text is null.
			if (HomedAPI.sVersion >= 0x20600) { 
				CharSequence text = StaticResources.processTextTag(relatedWorks);
				itemTitle.setText(text);
				if (text != null) {
					itemTitle.setVisibility(View.VISIBLE);
				} else {
					itemTitle.setVisibility(View.INVISIBLE);
				}
			} else {
				// Otherwise the title shows the premiere time converted by
				// DetailUtils.StringToDate. An empty time hides the title, and a non-empty one
				// leaves its visibility as it was.
				if (!TextUtils.isEmpty(relatedWorks.premiere_time)) {
					itemTitle.setText(DetailUtils.StringToDate(relatedWorks.premiere_time));
				} else {
					itemTitle.setVisibility(View.INVISIBLE);
				}
			}
			// The default poster is set as the background first, so the card shows it when
			// poster_list is null or while the image loads.
			contentImage.setBackgroundDrawable(StaticResources.getPosterDefault());
			// Asks the poster list for the size that PosterSizeConfig maps from the horizontal
			// list default.
			if (relatedWorks.poster_list != null) {
				((StarDetailActivity) mActivity).mFetcher.loadImage(relatedWorks.poster_list.getUrl(PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)), contentImage);
			}
			StarDetailActivity inst = ((StarDetailActivity)mActivity);
			MusicListComponent.this.bindProviderIcon(inst.mFetcher, itemIcon, relatedWorks);
			
			// Every bind overwrites this, so the tag holds the last bound position.
			MusicListComponent.this.setTag(position);
			mView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Records the work through CollectUtils, then opens it.
					CollectUtils.collectStartData(mActivity, relatedWorks);
					HomedDataManager.openRelatedWork(mActivity, relatedWorks);
				}
			});
			mView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
						SpannableString spanText = new SpannableString(MusicListComponent.this.getResources().getString(R.string.detail_star_music) + " " + (position + 1) + "/" + items.size());
						// The span covers the slash and the total: with 9 items, "/9" starts at
						// length − 2 and is drawn at 80%.
						spanText.setSpan(sizeSpan, spanText.length() - (items.size()+"").length() -1, spanText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						starText.setText(spanText);
						itemName.setSelected(true);
						
						// anim is shared by all cards. Listeners are removed and the running
						// animation is ended, so only the newly focused card's animation stays
						// active; end() snaps the old card's name to its final state.
						if(anim != null && anim.isRunning()){
							anim.removeAllListeners();
							anim.end();
						} 
						// Over 240 ms the name slides up from 44 px below while its height scale
						// and alpha grow from 0 to 1.
						anim = ValueAnimator.ofFloat(0f, 1f); 
						anim.setDuration(240);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
							@Override
							public void onAnimationUpdate(ValueAnimator animation) { 
								float factor = ((Float)animation.getAnimatedValue()).floatValue();
								itemName.setTranslationY(44f * (1f - factor));
								itemName.setScaleY(factor);
								itemName.setAlpha(factor);
							}
						});
						anim.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							} 
							@Override
							public void onAnimationRepeat(Animator animation) { 
							} 
							@Override
							public void onAnimationEnd(Animator animation) { 
							} 
							@Override
							public void onAnimationCancel(Animator animation) { 
							}
						});
						anim.start();
					} else {
						starText.setText(MusicListComponent.this.getResources().getString(R.string.detail_star_music));
						itemName.setSelected(false);
						// The title is moved back only if its offset is non-zero; this file's
						// focus path never lifts it, so the branch runs only when something else
						// has offset it.
						if(itemTitle.getTranslationY() != 0f){
							if(anim != null && anim.isRunning()){
								anim.removeAllListeners();
							} 
							// This local animator is separate from the shared field; it eases the
							// title from −15 dp back to 0 over 240 ms.
							ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f); 
							anim.setDuration(240);
							anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
								@Override
								public void onAnimationUpdate(ValueAnimator animation) { 
									float factor = ((Float)animation.getAnimatedValue()).floatValue();  
									itemTitle.setTranslationY(-factor * (StbApp.dp2px(15)));
								}
							});
							anim.start(); 
						} 
					}
				}
			});
		}

	}
}
