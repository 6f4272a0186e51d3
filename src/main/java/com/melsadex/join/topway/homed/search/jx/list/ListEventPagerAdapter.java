/*
 * Shows program events as a vertically paged list in which each page is one grid row of event
 * items, and binds each row's slice of the events into a SearchGridAdapter. The base class creates
 * each page's grid and sizes the pages. bindData reuses a grid's adapter when it has one, and
 * onViewDetached releases poster images when a page goes away. The item adapter builds either a
 * compact 50dp text row with a start time or a poster card, chosen by
 * BusinessConfig.sListBtvEventItemLayoutType. Clicks start the player for the chosen event, focus
 * drives the name animation and the marquee, and keys go to the outer listener along with the page
 * and position.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.TVUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.search.jx.utils.ViewPagerProgramIdManager;
import com.melsadex.join.topway.homed.search.widget.CustomGridView;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.Collection;
import java.util.List;

/**
 * Pages of Event rows; the grid adapters it creates are inner classes, so they read label,
 * labelName, mFetcher, defaultPoster and the listeners from this pager adapter.
 */
public class ListEventPagerAdapter extends ListPagerAdapter<Event>{

	public ListEventPagerAdapter(VerticalViewPager pager, Collection<Event> datas, ImageFetcher fetcher,
                                 int numColumn, long label, boolean isLandPoster) {
		super(pager, datas, fetcher, numColumn, label, isLandPoster);
	}

	@Override
	public float getPageWidth(int position) {
		float pw;
		// In the compact layout a page is one 50dp row, so its width is 50dp as a fraction of the
		// pager's inner height; e.g. 75px over 600px gives 0.125, about eight rows on screen.
		if (BusinessConfig.sListBtvEventItemLayoutType == 1){
			pw = (float)SysUtils.dp2px(50) / (mPager.getMeasuredHeight() - mPager.getPaddingTop() - mPager.getPaddingBottom());
		} else{
			pw = super.getPageWidth(position);
		}
		Log.d(TAG, "getPageWidth -> Pager hegiht = "+mPager.getMeasuredHeight()+" pw = "+pw);
		return pw;
	}
	
	@Override
	public void bindData(View page, int position) {
		CustomGridView grid = (CustomGridView) page;
		// Reusing the grid's adapter keeps its recycled item views; setData also updates the page
		// index used for numbering.
		if (grid.getAdapter() != null) {
			SearchGridAdapter mAdapter = (SearchGridAdapter) grid.getAdapter();
			mAdapter.setData(getPageData(position), position);
		} else {
			grid.setAdapter(new SearchGridAdapter(getPageData(position), position));
		}
	}
	
	@Override
	protected void onViewDetached(View view) {
		CustomGridView grid = (CustomGridView) view;
		// Only children attached to the grid right now are visited; their holders come from the
		// R.id.item_holder tag set in getView.
		for (int i = 0; i < grid.getChildCount(); i++) {
			SearchGridAdapter.ViewHolder holder = (SearchGridAdapter.ViewHolder) grid.getChildAt(i).getTag(R.id.item_holder);
			if (holder != null && holder.poster != null)
				ImageWorker.releaseImageView(holder.poster);
		}
	}

	public List<Event> getVisibleEvents() {
		// Returns the base class's items field directly.
		return items;
	}

	private Event[] getPageData(int position) {
		// GridAdapter stores an array; sizing the array to the list lets toArray fill it in place.
		List<Event> data = super.getItemsForPage(position);
		Event[] result  = new Event[data.size()];
		return data.toArray(result);
    }

	/**
	 * Non-static inner class, so every item reads the outer adapter's label, fetcher and
	 * listeners; one instance serves as the click, focus and key listener for each item view it
	 * inflates.
	 */
	public class SearchGridAdapter extends GridAdapter<Event> implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
		
		public SearchGridAdapter(Event[] data, int page) {
			super(data, page);
		}

		public class ViewHolder
		{
			ImageView poster;
			TextView flag;
			TextView name;
			TextView title;
			TextView desc;
			TextView rankTv;
			TextView num;
			TextView event_time;
			SeekBar seekBar;
		}

		/**
		 * Marquee for the focused item; one per grid adapter, replaced on each focus gain and
		 * cancelled on focus loss.
		 */
		private TVUtils.OnMarqueeRunnable marquee;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Listeners, holder and layout changes are applied only on first inflation; recycled
			// views keep them and are just rebound below.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result_list_item_land, parent, false);
				convertView.setFocusable(true);
				convertView.setOnClickListener(this);
				convertView.setOnKeyListener(this);
				convertView.setOnFocusChangeListener(this);
				holder = new ViewHolder();
				holder.poster = (ImageView)convertView.findViewById(R.id.item_poster);
				holder.flag = (TextView)convertView.findViewById(R.id.item_flag);
				holder.name = (TextView)convertView.findViewById(R.id.item_name);
				holder.title = (TextView)convertView.findViewById(R.id.item_title);
				holder.desc = (TextView)convertView.findViewById(R.id.item_desc);
				holder.num = (TextView)convertView.findViewById(R.id.item_num);
				holder.seekBar = (SeekBar)convertView.findViewById(R.id.item_live_progress);

				ThemeManager.Theme theme = ThemeManager.mainTheme;
				holder.name.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
				holder.name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,theme.primaryTextColor));
				convertView.setTag(R.id.item_holder, holder);

				// Compact layout: hides the poster container, makes the item a full-width 50dp row
				// that shows the time, and moves the focus background from the name onto its
				// parent row; event_time is looked up only here, so only this layout sets it.
				if (BusinessConfig.sListBtvEventItemLayoutType == 1){
					View line = (View)holder.name.getParent();
					holder.event_time = (TextView)convertView.findViewById(R.id.item_event_time);
					holder.event_time.setVisibility(View.VISIBLE);
					int dp15 = SysUtils.dp2px(15);
					holder.name.setPadding(0,0, dp15, 0);
					holder.name.setGravity(Gravity.CENTER_VERTICAL);

					((View)holder.poster.getParent()).setVisibility(View.GONE);
					ViewGroup.LayoutParams lp = convertView.getLayoutParams();
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.height = SysUtils.dp2px(50);
					line.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));
					holder.name.setBackgroundDrawable(null);
					convertView.setTag("event");
				}
			} else {
				holder = (ViewHolder)convertView.getTag(R.id.item_holder);
			}
			// While the grid is measuring, the view is returned unbound, so measure passes skip
			// text binding and image loading.
			if(parent != null && parent instanceof CustomGridView && ((CustomGridView)parent).isOnMeasure()){
				return  convertView;
			}
			// Every optional part is reset first because a recycled view may still show state from
			// another event.
			holder.title.setVisibility(View.GONE);
			holder.desc.setVisibility(View.GONE);
			holder.flag.setVisibility(View.GONE);
			holder.seekBar.setVisibility(View.GONE);
			holder.title.setTextColor(Color.parseColor("#FFFFFF"));
			
			Event e = getItem(position);
			if (BusinessConfig.sListBtvEventItemLayoutType == 1){
				// start_time is multiplied by 1000, treating it as seconds and passing
				// milliseconds.
				holder.event_time.setText(TimeHelper.getHourTime(e.start_time * 1000L));
				holder.name.setText(e.event_name);
			} else {
				holder.name.setText(e.event_name);
				holder.title.setVisibility(View.VISIBLE);
				// The title shows either the start hour or the duration, end_time minus start_time
				// cast to int.
				if (BusinessConfig.sListBtvEventShowDayTime)
					holder.title.setText(TimeHelper.getHourTime(e.start_time * 1000L));
				else
					holder.title.setText(TimeHelper.getTime((int)(e.end_time - e.start_time)));
				String screen_time = e.screen_time;
				// The new tag shows only when screen_time is present and TimeHelper.isWithinDays
				// accepts its parsed date with 5 and 7; otherwise the reset above leaves the flag
				// hidden.
				if(screen_time != null && TimeHelper.isWithinDays(TimeHelper.getDateFromString(screen_time), 5, 7)) {
					holder.flag.setVisibility(View.VISIBLE);
					holder.flag.setBackgroundDrawable(StaticResources.tag_new);
					holder.flag.setText("");
				}

				// The poster URL is picked from the event's poster list at the configured default
				// horizontal size; the placeholder background shows until the fetch completes.
				final BaseImageFetchTask task = mFetcher.getBaseTask(e.poster_list.getUrl(new String[]{PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)}));
				final ImageView iv = holder.poster;
				iv.setBackgroundDrawable(defaultPoster);
				task.setListener(new ImageFetchListener() {
					@Override
					public void OnComplete(int result_code) {
						// Fades in over 500ms only when the fetch reports code 0.
						if(result_code == 0) {
							AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
							fadeImage.setDuration(500);
							fadeImage.setInterpolator(new DecelerateInterpolator());
							iv.startAnimation(fadeImage);
						}
					}
				});

				mFetcher.loadImage(task, holder.poster);
			}
			// The display number counts from 1 across pages, assuming 4 items per page; e.g. page
			// 2, position 1 gives 2*4+1+1 = 10.
			int numFlag = page*4 + position + 1;
			holder.num.setText(""+numFlag);
			holder.num.setVisibility(View.VISIBLE);

			// The position and event tags are read back by onClick, onFocusChange and onKey.
			convertView.setTag(R.id.item_position, position);
			convertView.setTag(StbApp.tag_data, e);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// getItem returns null for a position past the data, and the click then does nothing.
			int position = (Integer)v.getTag(R.id.item_position);
			Event  e = getItem(position);
			if (e != null) {

				// drainageMode depends on whether MainListActivity.source is empty.
				if(!TextUtils.isEmpty(MainListActivity.source)){
					AppICHelper.drainageMode = "13.4";
				}else {
					AppICHelper.drainageMode = "13.1";
				}
				Log.d(TAG, "onclick intent vod play Event name:"+e.event_name);

				// Static fields on VideoPlayerActivity carry the current label to the player
				// before it starts.
				VideoPlayerActivity.sLastLabelName = labelName;
				VideoPlayerActivity.sLastLabel = "" + label;

				if (BusinessConfig.sEnableCollectV2)
					AppICHelper.me.playPa = 13; // event
				// The program id and switch marker are stored in the shared manager before
				// playback starts.
				ViewPagerProgramIdManager.getInstance().setProgramId(""+e.event_id);
				ViewPagerProgramIdManager.getInstance().setSwitchTo("btvList_to_vod");
				BasePlayerActivity.start(v.getContext(), "" + e.event_id, "4", e.event_name, "" + e.series_id, e.event_idx, "" + e.chnl_id, e.idx_type);
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			final int position = (Integer) v.getTag(R.id.item_position);
			final ViewHolder holder = (ViewHolder)v.getTag(R.id.item_holder);
			// Style 2 toggles the name block: when focused it drops the rule below top_wrap, sits
			// at the bottom with wrap-content height and wraps to four lines; when unfocused it
			// fills the space below top_wrap as one centered line.
			if(BusinessConfig.sPosterNameDisplayStyle == 2){

				Log.d(TAG, "viewFocus sPosterNameDisplayStyle 2 ");

				// relative title并赋位置
				View parent = (View)holder.name.getParent();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)parent.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				if(hasFocus){
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					lp.removeRule(RelativeLayout.BELOW);
				} else{
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.addRule(RelativeLayout.BELOW, com.melsadex.join.ui.user.R.id.top_wrap);
				}
				parent.setLayoutParams(lp);

				holder.name.setSingleLine(!hasFocus);
				holder.name.setMaxLines(hasFocus ? 4 : 1); // 多行
				holder.name.setGravity(hasFocus ? Gravity.NO_GRAVITY : Gravity.CENTER);
				int padding = SysUtils.dp2px(10);
				holder.name.setPadding(holder.name.getPaddingLeft(), padding, holder.name.getPaddingRight(), padding);
			}


			// The listener is told before selection and animation change.
			if(onFocusChangedListener != null) {
				onFocusChangedListener.onFocusChanged(v, hasFocus, page, position);
			}
			if(hasFocus) {
				holder.name.setSelected(true);
				holder.desc.setSelected(true);
				if (BusinessConfig.sListBtvEventItemLayoutType != 1){
					// Starts the delayed name/desc marquee, then a 240ms rise-in on the name: at
					// value 0.5 it sits 22px lower, half scaled and half transparent.
					marquee = new TVUtils.OnMarqueeRunnable(holder.name, holder.desc);
					marquee.postDelay();

					// anim belongs to the grid adapter, so a running animation from another item
					// is stopped, with its listeners removed first, and only one item animates at
					// a time.
					if (anim != null && anim.isRunning()){
						anim.removeAllListeners();
						anim.end();
					}
					anim = ValueAnimator.ofFloat(0,1f);
					anim.setDuration(240);
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float value = (float)animation.getAnimatedValue();

							holder.name.setTranslationY(44*(1 - value));
							holder.name.setScaleY(value);
							holder.name.setAlpha(value);
						}
					});
					anim.start();
				}
			} else {
				// Cancels the pending marquee so it does not run on an item that lost focus.
				if(marquee != null) {
					marquee.removeCallback();
					marquee = null;
				}
				holder.name.setSelected(false);
				holder.desc.setSelected(false);
			}
		}


		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// While the focus animation runs, arrow keys are consumed so focus cannot move
			// mid-animation; other keys, and arrows when nothing is animating, fall through to the
			// listener.
			switch (keyCode){
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
					if(anim != null && anim.isRunning()){
						return true;
					}
			}

			// With no external listener the key is left unhandled here.
			int position = (Integer)v.getTag(R.id.item_position);
			if (onKeyListener != null) {
				return onKeyListener.onKey(v, keyCode, event, page, position);
			}
			return false;
		}

	}

}
