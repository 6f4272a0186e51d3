/*
 * Fills the poster cells of a weighted grid with a user's favorite items and reacts to focus,
 * click, long-click and D-pad input on each cell. createView inflates a cell and attaches a
 * CollectionHolder as its tag, which bindData needs before it will bind anything. bindData wires
 * the listeners, loads the poster and icons, and picks the caption text by item type. When a
 * movie's duration or a series' episode count is missing, it sends an async request; the reply is
 * shown only if the cell's data tag still holds the same item. refreshData replaces the whole
 * list, and onChildViewDetached releases a cell's poster images.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.bean.Movie;
import com.melsadex.join.homed.stb.user.jx.bean.Series;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.AnimUtils;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stb.user.jx.utils.PosterUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.widget.RoundedImageView;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

public class CollectionWeightGridAdapter extends BaseWeightGridAdapter<FavoriteItem> {
	public static final String TAG = CollectionWeightGridAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * Owned by the adapter; refreshData copies the given entries in, so later changes to the
	 * caller's list do not reach the grid until the next refresh.
	 */
	private List<FavoriteItem> mFavoriteItems;
	/**
	 * When true, every unfocused cell shows its shadow and the focused cell shows the delete icon
	 * instead.
	 */
	private boolean deleteMode = false;
	private int selected = -1;

	public CollectionWeightGridAdapter(Context context) {
		super(5);
		this.mContext = context;
		mFavoriteItems = new ArrayList<FavoriteItem>();
	}

	/**
	 * A null list empties the grid rather than failing.
	 */
	public void refreshData(List<FavoriteItem> models) {
		mFavoriteItems.clear();
		if (models != null)
			mFavoriteItems.addAll(models);
		this.notifyDataSetChanged();
	}

	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFavoriteItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getXSpace() {
		// Horizontal spacing is 30dp when the top key tips are shown and 20dp otherwise, converted
		// to pixels.
		return StbApp.dp2px(BusinessConfig.sIsShowUserListTopKeyTips ? 30 : 20);
	}

	@Override
	public void bindData(View convertView, final int position) {
		// Views that were not built by createView carry no holder tag and are left unbound.
		if (convertView == null || convertView.getTag() == null)
			return;
		final CollectionHolder holder = (CollectionHolder) convertView.getTag();
		final FavoriteItem favoriteItem = mFavoriteItems.get(position);
		// Async detail callbacks compare this tag by identity to drop replies that arrive after
		// the cell was recycled for another item.
		convertView.setTag(StbApp.tag_data, favoriteItem);

		// The listener is replaced on each bind, so the closure always holds the cell's current
		// position and item.
		holder.root.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				holder.onFocusChange(hasFocus);

				// In name style 2, the focused name shows up to five lines with default gravity
				// and the unfocused name goes back to one centered line.
				if (BusinessConfig.sPosterNameDisplayStyle == 2) {
					holder.nameTv.setGravity(hasFocus ? Gravity.NO_GRAVITY : Gravity.CENTER);
					holder.nameTv.setMaxLines(hasFocus ? 5 : 1);
				}
				if (deleteMode) {
					holder.deleteIv.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
					holder.shadow.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
				}

				holder.nameTv.setSelected(hasFocus);
				// On focus the score slides to offset 0 and the remain text appears only once that
				// animation ends; on blur the remain text hides at once and the score moves down
				// 26dp.
				if (hasFocus) {
					AnimUtils.textAnim(holder.nameTv);
					AnimUtils.translationY(holder.scoreTv, 0, new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							holder.remainTv.setVisibility(View.VISIBLE);
						}
					});
					// The focus callback reaches the listener only when sUserCountType is 1.
					if (BusinessConfig.sUserCountType == 1)
						if (getFocusListener() != null)
							getFocusListener().onFocus(position, favoriteItem);
				} else {
					holder.remainTv.setVisibility(View.INVISIBLE);
					AnimUtils.translationY(holder.scoreTv, StbApp.dp2px(26), null);
				}
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getClickListener() != null)
					getClickListener().OnItemClick(favoriteItem);
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The long click is consumed only when the click listener also implements
				// OnItemLongClickListener; otherwise false lets default handling run.
				if (getClickListener() instanceof OnItemLongClickListener) {
					((OnItemLongClickListener) getClickListener()).OnItemLongClick(favoriteItem);
					return true;
				}
				return false;
			}
		});

		convertView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only key-down events for right and down are forwarded, and the key listener's
				// return value decides whether they are consumed; every other key returns false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (getKeyListener() != null)
							return getKeyListener().onRight(v, position, favoriteItem);
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if (getKeyListener() != null)
							return getKeyListener().onDown(v, position, favoriteItem);
						break;
					}
				}
				return false;
			}
		});

		holder.nameTv.setText(favoriteItem.name);
		holder.scoreTv.setVisibility(View.VISIBLE);

		if (BusinessConfig.sPosterNameDisplayStyle == 2) {
			holder.nameTv.setEllipsize(null);
		}

		// Reset to the default poster and clear the image, so a recycled cell does not show the
		// previous item's poster while the new one loads.
		holder.posterIv.setBackgroundDrawable(StaticResources.getPosterDefault());
		holder.posterIv.setImageDrawable(null);
		if (null != favoriteItem.poster_list) {
			// Optionally point the poster directory of an episode entry at its series id
			if (favoriteItem.type == 2 && favoriteItem.series_id != favoriteItem.id
					&& favoriteItem.poster_list.dir != null) {
				// String.replace swaps every occurrence and changes the item itself: with id 1002
				// and series_id 1000, a dir of "x/1002/" becomes "x/1000/" and keeps that value on
				// later binds.
				if (BusinessConfig.sPosterHistoryForceSeries) {
					favoriteItem.poster_list.dir = favoriteItem.poster_list.dir.replace(String.valueOf(favoriteItem.id),
							String.valueOf(favoriteItem.series_id));
				}
			}
			// An image is requested only when a non-empty URL is derived, using the fetcher shared
			// at application-context level.
			String url = PosterUtils.getPoster(favoriteItem, favoriteItem.poster_list);
			if (!TextUtils.isEmpty(url)) {
				final ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(mContext.getApplicationContext());
				BaseImageFetchTask task = fetcher.getBaseTask(url);
				fetcher.loadImage(task, holder.posterIv);
			}
		}

		/** 绑定左下角提供商图标 */
		bindProviderIcon(holder.iconIv, favoriteItem);

		/** 绑定右下icon */
		holder.iconRight.setImageDrawable(null);
		// Cleared first so a recycled cell does not keep the previous item's right-hand tag icon.
		holder.iconRight.setBackgroundDrawable(null);
		StaticResources.proccessTagForView(PosterUtils.getSharedFetcher(holder.iconRight.getContext()),
				holder.iconRight, favoriteItem);

		// Types 2 and 4 get movie or series captions, 5 shows the singer, 21 hides both texts, and
		// any other type keeps the texts as already set.
		switch (favoriteItem.type) {
		case 2:
		case 4: {
			// A total of one episode or fewer is treated as a single video, and the score is shown
			// divided by ten, so 85 becomes "8.5". A zero duration triggers a detail request;
			// otherwise the remaining percentage is shown right away.
			if (favoriteItem.series_total <= 1) {
				int color = mContext.getResources().getColor(R.color.red_icon);
				holder.scoreTv.setTextColor(color);
				holder.scoreTv.setText(String.valueOf(favoriteItem.score / 10.0));
				if (favoriteItem.duration == 0) {
					getMovieDetail(favoriteItem, holder);
				} else {
					updateMovieUI(favoriteItem, holder);
				}

				// The score is hidden when scores are disabled globally or for this content type,
				// and also when it is zero or below.
				if (BusinessConfig.sDisableScore || BusinessConfig.sDisableContentTypeShowScores.contains(favoriteItem.content_type))
					holder.scoreTv.setVisibility(View.INVISIBLE);
				else
					holder.scoreTv.setVisibility(favoriteItem.score > 0 ? View.VISIBLE : View.INVISIBLE);
			} else {
				int color = mContext.getResources().getColor(R.color.white);
				holder.scoreTv.setTextColor(color);

				// An index of eight or more characters is treated as a date-style episode and
				// formatted by DateUtils. The episode list is fetched only when series_num is
				// still unknown and the total is positive.
				if (favoriteItem.series_idx.length() >= 8) {
					Log.d(TAG, "name " + favoriteItem.name + " series_num " + favoriteItem.series_num);
					if (favoriteItem.series_num <= 0 && favoriteItem.series_total > 0) {
						// no series list, call interface to get series number
						getSeriesList(favoriteItem, holder);
					} else {
						updateSeriesUI(favoriteItem, holder);
					}
				} else {
					int series_total = favoriteItem.series_total;
					String seriesIndex = favoriteItem.series_idx;
					Log.d(TAG, "seriesIndex = " + seriesIndex);
					// The numeric path parses series_idx and last_viewed_idx with Integer.valueOf,
					// so they must be empty or plain integers. An empty series_idx counts as the
					// last episode.
					if (favoriteItem.idx_type != 4 && !seriesIndex.equals("上") && !seriesIndex.equals("中")
							&& !seriesIndex.equals("下") && !seriesIndex.equals("普通话版")) {
						int cur = 0;
						if (!TextUtils.isEmpty(favoriteItem.series_idx)) {
							cur = Integer.valueOf(favoriteItem.series_idx);
						} else {
							cur = series_total;
						}

						// With a total of 20, index "20" shows the completed text with 20. Index
						// "12" with last viewed "9" shows the in-progress text with 12 and a
						// remaining count of 3.
						if (cur == series_total) {
							holder.scoreTv.setText(String.format(mContext.getString(R.string.complete_collect),
									String.valueOf(favoriteItem.series_total)));
						} else {
							holder.scoreTv.setText(String.format(mContext.getString(R.string.to_collect), favoriteItem.series_idx));
						}

						int last = 0;

						// An empty last-viewed index counts as 0, so the remaining count equals
						// the current index.
						if (TextUtils.isEmpty(favoriteItem.last_viewed_idx)) {
						} else {
							last = Integer.valueOf(favoriteItem.last_viewed_idx);
						}

						holder.remainTv.setText(String.format(mContext.getString(R.string.remain_collect), (cur - last)));
					} else {
						// Here only the 下 label counts as complete; the other labels use the
						// in-progress text.
						if (seriesIndex.equals("下")) {
							holder.scoreTv.setText(String.format(mContext.getString(R.string.complete_collect), seriesIndex));
						} else {
							holder.scoreTv.setText(String.format(mContext.getString(R.string.to_collect), seriesIndex));
						}
						// Remaining parts: 上 gives 2 when the total exceeds 2 and 1 otherwise, 中
						// gives 1, and 下 gives 0. Any other label keeps -1 and clears the remain
						// text.
						int idx = -1;

						if (seriesIndex.equals("上")) {
							if (favoriteItem.series_total > 2)
								idx = 2;
							else
								idx = 1;
						} else if (seriesIndex.equals("中")) {
							idx = 1;
						} else if (seriesIndex.equals("下")) {
							idx = 0;
						}
						if (idx >= 0) {
							holder.remainTv.setText(String.format(mContext.getString(R.string.remain_collect), idx));
						} else {
							holder.remainTv.setText(null);
						}
					}
				}
			}
			break;
		}
		case 5: {
			int color = mContext.getResources().getColor(R.color.white);
			// Music entries hide the remain line and show the singer name in white in the score
			// slot.
			holder.remainTv.setVisibility(View.GONE);
			holder.scoreTv.setTextColor(color);
			holder.scoreTv.setText(favoriteItem.singer_name);
			break;
		}
		case 21:
			holder.remainTv.setVisibility(View.GONE);
			holder.scoreTv.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// From this API version on, the tag text at position 4 replaces whatever the type switch
		// put in the score view, and a null result hides that view entirely.
		if (HomedAPI.sVersion >= 132608L) {
			CharSequence cs = StaticResources.processTextTag(favoriteItem, 4, holder.scoreTv);
			if (cs != null) {
				RespTagList.TagItem tag = favoriteItem.getTagItemByPosition(4);

				// A type 1 tag with spanned text gets a wrap-content height, 30dp top padding and
				// bottom-right gravity. Any other tag restores the 30dp-high centered layout, and
				// this reset is needed because holders are reused.
				if (tag != null && tag.type == 1 && cs instanceof Spanned) {
					Log.d(TAG, "processTextTag change layout and padding2");
					holder.scoreTv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.scoreTv.setPadding(0, SysUtils.dp2px(30), 0, 0);

					// When text is html had better gravity to bottom right
					holder.scoreTv.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				} else {
					// Return to default padding and layout
					holder.scoreTv.setGravity(Gravity.CENTER);
					holder.scoreTv.getLayoutParams().height = SysUtils.dp2px(30);
					holder.scoreTv.setPadding(SysUtils.dp2px(15), 0, SysUtils.dp2px(8), 0);
				}
			}
			holder.scoreTv.setText(cs);
			holder.scoreTv.setVisibility(cs == null ? View.GONE : View.VISIBLE);
		}

		// Every bind starts with the delete icon hidden; the focus listener shows it only on the
		// focused cell while delete mode is on.
		holder.deleteIv.setVisibility(View.GONE);
		holder.shadow.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onChildViewDetached(View view) {
		// Expects the holder tag set by createView; the poster image and its background are both
		// released.
		final CollectionHolder holder = (CollectionHolder) view.getTag();
		ImageWorker.releaseImageView(holder.posterIv);
		ImageWorker.releaseViewBackground(holder.posterIv);
	}

	@Override
	public View createView(ViewGroup parent, int position) {
		// Inflating with a null parent means the root's layout params from the XML are not applied
		// here.
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.user_collection_gv_item, null);
		CollectionHolder holder = new CollectionHolder(convertView);
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Caches a cell's child views, and applies theme colors and the style 2 name layout once per
	 * inflated view instead of on every bind.
	 */
	static class CollectionHolder {

		View root, shadow;

		TextView nameTv;

		TextView remainTv;

		TextView scoreTv;

		ImageView posterIv;

		TextView tagSubjectTv;

		ImageView deleteIv;

		ImageView iconIv;

		ImageView iconRight;

		/**
		 * Read from the ext option "user_center.poster.corner" in dp, with a default of 0; any
		 * value of 0 or less turns rounding off.
		 */
		int cornerRadius = SysUtils
				.dp2px(BusinessConfig.getExtNumOption("user_center.poster.corner", Integer.valueOf(0)).intValue());

		public CollectionHolder(View view) {
			root = view;
			shadow = view.findViewById(R.id.shadow);
			nameTv = (TextView) view.findViewById(R.id.name_tv);
			remainTv = (TextView) view.findViewById(R.id.remian_tv);
			scoreTv = (TextView) view.findViewById(R.id.score_tv);
			posterIv = (ImageView) view.findViewById(R.id.poster_iv);
			tagSubjectTv = (TextView) view.findViewById(R.id.tag_subject_tv);
			deleteIv = (ImageView) view.findViewById(R.id.delete_iv);
			iconIv = (ImageView) view.findViewById(R.id.item_icon);
			iconRight = (ImageView) view.findViewById(R.id.item_icon_right);

			ThemeManager.Theme theme = ThemeManager.mainTheme;
			nameTv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
			nameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));

			// Style 2 pins the name to the bottom of the cell over the poster, with wrap-content
			// height and 10dp vertical padding. Multiple lines are allowed but capped at one until
			// focus.
			if (BusinessConfig.sPosterNameDisplayStyle == 2) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameTv.getLayoutParams();
				params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				params.removeRule(RelativeLayout.BELOW);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				int pads = SysUtils.dp2px(10);
				nameTv.setPadding(nameTv.getPaddingLeft(), pads, nameTv.getPaddingRight(), pads);
				nameTv.setEllipsize(null);
				nameTv.setSingleLine(false);
				nameTv.setMaxLines(1);
			}

			if (cornerRadius > 0 && posterIv instanceof RoundedImageView) {
				((RoundedImageView) posterIv).setRadius(cornerRadius);
			}
		}

		/**
		 * Swaps which layer is rounded: the focused cell rounds its root layout and squares the
		 * poster, and the unfocused cell does the reverse. This relies on the root being a
		 * BaseMediaLayout.
		 */
		public void onFocusChange(boolean hasFocus) {
			if (cornerRadius > 0 && posterIv instanceof RoundedImageView) {
				((RoundedImageView) posterIv).setRadius(hasFocus ? 0 : cornerRadius);
				((BaseMediaLayout) root).setRadius(hasFocus ? cornerRadius : 0);
			}
		}
	}

	/**
	 * Complete when series_num equals series_total. Remaining is series_num minus the one-based
	 * position of the last viewed episode, so 30 and 25 give 5.
	 */
	private void updateSeriesUI(FavoriteItem favoriteItem, CollectionHolder holder) {
		String date = DateUtils.ymdToY_M_D(favoriteItem.series_idx);

		Log.d(TAG, "updateSeriesUI " + date);
		if (favoriteItem.series_num == favoriteItem.series_total) {
			holder.scoreTv.setText(String.format(mContext.getString(R.string.complete_stage), date));
		} else {
			holder.scoreTv.setText(String.format(mContext.getString(R.string.to_stage), date));
		}
		holder.remainTv.setText(String.format(mContext.getString(R.string.remain_stage),
				String.valueOf(favoriteItem.series_num - favoriteItem.last_viewd_series_idx)));
	}

	private void updateMovieUI(FavoriteItem favoriteItem, CollectionHolder holder) {
		// With duration 3600 and off_time 900, the result is 2700*100/3600 = 75. The long literal
		// keeps the product in long arithmetic, and a zero duration gives null text.
		String tips = favoriteItem.duration == 0 ? null : String.format(mContext.getString(R.string.remain_percent),
				(favoriteItem.duration - favoriteItem.off_time) * 100L / favoriteItem.duration);

		// Option value 1 replaces the percentage with whole minutes watched, so an off_time of 125
		// gives 2.
		if (BusinessConfig.getExtIntOption("fav_time_style", 0) == 1) {
			tips = "观看至第" + favoriteItem.off_time / 60 + "分钟";
		}

		holder.remainTv.setText(tips);
	}

	private void getSeriesList(final FavoriteItem favoriteItem, final CollectionHolder holder) {

		Log.d(TAG, "getSeriesList series idx " + favoriteItem.series_idx + " name " + favoriteItem.name);
		// Asks for page 1 with up to 100 episodes, isdesc 0; the root URL is set on the shared
		// helper right before the call, because the call uses it.
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("pageidx", "1");
		params.put("pagenum", "100");
		params.put("seriesid", String.valueOf(favoriteItem.series_id));
		params.put("isdesc", "0");
		Network.getServiceHelper().setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		Network.getServiceHelper().callServiceAsync(mContext, params, Series.class,
				new ServiceHelper.ResponseHandlerT<Series>() {

					@Override
					public void onResponse(boolean isSuccess, Series result) {
						if (isSuccess && null != result && null != result.getVideo_list() && !result.getVideo_list().isEmpty()) {
							String last = favoriteItem.last_viewed_idx;
							Log.d(TAG, "last view idx " + last);

							// Stores the one-based position of the last viewed episode; when no
							// match is found among the returned entries, the old value stays.
							for (int i = 0; i < result.getVideo_list().size(); i++) {
								Series.SeriesIdx id = result.getVideo_list().get(i);
								Log.d(TAG, "getSeriesList series idx " + id.series_idx);
								if (id.series_idx.equals(last)) {
									favoriteItem.last_viewd_series_idx = i + 1;
									break;
								}
							}

							Log.d(TAG, "getSeriesList series idx number " + favoriteItem.last_viewd_series_idx);
							favoriteItem.series_num = result.getSeries_num();
							Log.d(TAG, "getSeriesList series Series_num " + result.getSeries_num());
							// The counts are stored on the item whatever happens, so a later bind
							// skips the request once series_num is positive. The UI is touched
							// only if the cell still shows this item.
							if (holder.root.getTag(StbApp.tag_data) == favoriteItem)
								updateSeriesUI(favoriteItem, holder);
						}
					}
				});
	}

	private void getMovieDetail(final FavoriteItem favoriteItem, final CollectionHolder holder) {

		Log.d(TAG, "getMovieDetail video id " + favoriteItem.id + " name " + favoriteItem.name);
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("videoid", String.valueOf(favoriteItem.id));
		Network.getServiceHelper().setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
		Network.getServiceHelper().callServiceAsync(mContext, params, Movie.class,
				new ServiceHelper.ResponseHandlerT<Movie>() {

					@Override
					public void onResponse(boolean isSuccess, Movie result) {
						Log.d(TAG, "getMovieDetail onResponse success " + isSuccess);
						// A null result on success leaves duration at 0, so updateMovieUI then
						// clears the remain text. A nonzero duration spares later binds another
						// request.
						if (isSuccess) {
							if (null != result) {

								Log.d(TAG, "getMovieDetail onResponse getDuration " + result.getDuration() + " getOff_time"
										+ result.getOff_time());
								favoriteItem.duration = result.getDuration();
								favoriteItem.off_time = result.getOff_time();
							}
							if (holder.root.getTag(StbApp.tag_data) == favoriteItem)
								updateMovieUI(favoriteItem, holder);
						}
					}
				});
	}

	/** 绑定左下图标 */
	private void bindProviderIcon(ImageView iconView, Program item) {
		// Provider lookup and image loading are left to StaticResources, using the shared poster
		// fetcher.
		StaticResources.setProviderIdForView(PosterUtils.getSharedFetcher(iconView.getContext()), iconView, item);
	}
}
