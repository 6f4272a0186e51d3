/*
 * Shows a star's related works as a row of poster cards, about seven per screen, with a header
 * TextView that reports the focused card's place in the list. setData stores the activity and
 * header and installs a SubjectAdapter; its bindData fills each card's name, title text, poster
 * and badges and attaches click and focus handlers. Focus plays a short animation held in the
 * component's shared anim field, so a newly focused card ends the previous card's animation.
 * releaseBitmaps frees the images of the cards attached at that moment.
 */
package com.melsadex.join.homed.detail2.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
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
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.ui.star.R;

import java.util.List;

public class MovieListComponent extends PortalViewComponent<Program> {
	TextView starText;

	public MovieListComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MovieListComponent(Context context) {
		super(context);
	}
	@Override
	public void initComponent(Activity activity) {
		super.initComponent(activity);
	}
	
	/**
	 * The activity must be a StarDetailActivity, because bindData casts it to reach its image
	 * fetcher.
	 */
	public void setData(Activity activity, List<RelatedWorks> starList, TextView text) {
		this.mActivity = activity;
		starText = text;
		this.mAdapter = new SubjectAdapter(starList);
		setAdapter(mAdapter);
	}
	
	/**
	 * Casts mAdapter to SubjectAdapter, so setData must have run first.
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
			// Each card takes 0.14 of the row width, which gives about seven cards on screen.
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
			TextView itemTitle = (TextView) mView.findViewById(R.id.item_title);
			TextView itemDesc = (TextView) mView.findViewById(R.id.item_desc);
			ImageView itemIcon = (ImageView) mView.findViewById(R.id.item_icon);
			TextView lbtext = (TextView) mView.findViewById(R.id.lb_tag);
			ImageView itemImage = (ImageView) mView.findViewById(R.id.tag);
			Theme theme = ThemeManager.mainTheme;
			itemName.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPosterFocusDrawable(0f), new ColorDrawable(Color.TRANSPARENT)));
			itemName.setTextColor(ResUtils.getColorList(theme.posterTextFocusColor, theme.primaryTextColor));
			
			final RelatedWorks relatedWorks = getItem(position);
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
				// The other path starts with the title hidden. It shows the series display when
				// series_total exceeds 1, otherwise the score when it is positive; with neither,
				// the title stays hidden.
				itemTitle.setVisibility(View.INVISIBLE);
				if (relatedWorks.series_total > 1) {
					itemTitle.setVisibility(View.VISIBLE);
					itemTitle.setText(StaticResources.getSeriesDisplay(relatedWorks));
				} else if (relatedWorks.score > 0) {
					itemTitle.setVisibility(View.VISIBLE);
					// The score is divided by ten for display: a score of 85 shows as 8.5, in the
					// colour returned by getColorForScore.
					itemTitle.setText(Html.fromHtml("<font color='"
							+ StaticResources.getColorForScore(relatedWorks.score) + "'>" + relatedWorks.score / 10f
							+ "</font>"));
				}
			}
			ImageFetcher mFetcher = ((StarDetailActivity) mActivity).mFetcher;
			// The default poster is set as the background first, so the card shows it while the
			// image loads or when no URL is found.
			contentImage.setBackgroundDrawable(StaticResources.getPosterDefault());
			// The URL is looked up in order: first the configured poster size, then the poster
			// list with the list default; if both come back empty, no load is started.
			String url = PosterSizeConfig.getSPPosterUrl(relatedWorks, BusinessConfig.sListPosterDefaultImg);
			if (TextUtils.isEmpty(url) && relatedWorks.poster_list != null) {
				url = relatedWorks.poster_list.getUrl(BusinessConfig.sListPosterDefaultImg);
			}
			if (!TextUtils.isEmpty(url)) {
				mFetcher.loadImage(url, contentImage);
			} 
			StaticResources.proccessTagForView(mFetcher, itemImage, relatedWorks);
			MovieListComponent.this.bindProviderIcon(mFetcher, itemIcon, relatedWorks);
			
			lbtext.setText(StaticResources.processTextTag(relatedWorks,2, lbtext));
			
			// Every bind overwrites this, so the tag holds the last bound position.
			MovieListComponent.this.setTag(position);
			mView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CollectUtils.collectStartData(mActivity, relatedWorks);
					HomedDataManager.openRelatedWork(mActivity, relatedWorks);
				}
			});
			mView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
						String detailStarMovie = MovieListComponent.this.getResources().getString(R.string.detail_star_movie);
						// When sStartDetailWithJiLin is set, a fixed label replaces the string
						// resource, both here and on focus loss.
						if (BusinessConfig.sStartDetailWithJiLin) {
							detailStarMovie = "相关作品";
						}
						SpannableString spanText = new SpannableString(detailStarMovie + " " + (position + 1) + "/" + items.size());
						// Only the slash and the total shrink to 80%; with 12 items the span
						// covers "/12", starting at length − 3.
						spanText.setSpan(sizeSpan, spanText.length() - (items.size()+"").length() -1, spanText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						starText.setText(spanText);
						itemName.setSelected(true);
						
						// anim is shared by all cards. Its listeners are removed before end() so
						// the previous card's end callback cannot reveal that card's description,
						// while end() still runs the update listener to put its name in the fully
						// shown state.
						if(anim != null && anim.isRunning()){
							anim.removeAllListeners();
							anim.end();
						} 
						// Over 240 ms the factor goes from 0 to 1. The name slides up from 44 px
						// below while its height scale and alpha grow; at factor 0.5 it sits 22 px
						// down, at half scale and half alpha.
						anim = ValueAnimator.ofFloat(0f, 1f); 
						anim.setDuration(240);
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
							@Override
							public void onAnimationUpdate(ValueAnimator animation) { 
								float factor = ((Float)animation.getAnimatedValue()).floatValue();
								itemName.setTranslationY(44f * (1f - factor));
								itemName.setScaleY(factor);
								itemName.setAlpha(factor);
								// The title is lifted, by up to 25 dp at the end, only when the
								// card has description text.
								if(!TextUtils.isEmpty(itemDesc.getText())){
									itemTitle.setTranslationY(-factor * (StbApp.dp2px(25)));
								}  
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
								// The description appears only after the name animation finishes,
								// and only if it has text.
								if(!TextUtils.isEmpty(itemDesc.getText())){
									itemDesc.setVisibility(View.VISIBLE);
									itemDesc.setSelected(true);
								}
							} 
							@Override
							public void onAnimationCancel(Animator animation) { 
							}
						});
						anim.start();
					} else {
						String detailStarMovie = MovieListComponent.this.getResources().getString(R.string.detail_star_movie);
						if (BusinessConfig.sStartDetailWithJiLin) {
							detailStarMovie = "相关作品";
						}
						starText.setText(detailStarMovie);
						itemName.setSelected(false);
						itemDesc.setSelected(false);
						// The reverse motion runs only when the title was lifted. If the shared
						// focus animator is still running, its listeners are dropped so it cannot
						// show the description; otherwise the description is hidden at once.
						if(itemTitle.getTranslationY() != 0f){
							if(anim != null && anim.isRunning()){
								anim.removeAllListeners();
							} else {
								itemDesc.setVisibility(View.GONE);
							}
							// This local animator shadows the shared field, so a later focus on
							// another card does not end it; it moves the title from −15 dp back to
							// 0.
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
