/*
 * Backs a weighted grid of Program items: refreshData copies a new list in, createView inflates
 * each cell and tags it with a CollectionHolder, and bindData fills that holder and rewires its
 * listeners every time the cell is reused. Focus, click, long-click and D-pad events are passed to
 * listeners held by the base class, together with the position and Program captured at bind time.
 * The text under each poster depends on the Program type: episode progress for series, a
 * tenths-based score for single titles, the singer for type 5, and a subject tag for type 21. In
 * delete mode every cell is shaded, and only the focused cell swaps its shade for a delete icon.
 * Single titles whose duration is 0 start an asynchronous detail request that writes the duration
 * back into the shared Program.
 */
package com.melsadex.join.homed.stb.user.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.adapter.BaseWeightGridAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.bean.Movie;
import com.melsadex.join.homed.stb.user.jx.bean.Series;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.AnimUtils;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stb.user.jx.utils.PosterUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class is given 5 through the constructor; cell creation, binding and detaching reach
 * this class only through the overridden callbacks below.
 */
public class VipContentWeightGridAdapter extends BaseWeightGridAdapter<Program> {
	public static final String TAG = VipContentWeightGridAdapter.class.getSimpleName();

	/**
	 * Owned by the adapter; refreshData replaces its contents instead of keeping the caller's
	 * list.
	 */
	private List<Program> mProgramItems;
	private Context mContext;
	private boolean deleteMode = false;
	private int selected = -1;

	public VipContentWeightGridAdapter(Context context){
		super(5);
		mContext = context;
		mProgramItems = new ArrayList<Program>();
	}

	/**
	 * A null list empties the grid rather than failing, and the notify makes every visible cell
	 * rebind against the new contents.
	 */
	public void refreshData(List<Program> programs){
		mProgramItems.clear();
		if(programs != null){
			mProgramItems.addAll(programs);
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebinding applies the new shading at once, because bindData sets the shadow from deleteMode
	 * on every visible cell.
	 */
	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mProgramItems.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so the same Program can get a different id after
		// refreshData reorders the list.
		return position;
	}

	@Override
	public int getXSpace() {
		// Horizontal gap between cells in pixels: 30dp when the top key tips are shown, otherwise
		// 20dp.
		return StbApp.dp2px(BusinessConfig.sIsShowUserListTopKeyTips ? 30 : 20);
	}

	@Override
	public void bindData(final View convertView, final int position) {
		// Cells without a CollectionHolder tag were not made by createView and are left untouched.
		if(convertView == null) return;
		Object obj = (CollectionHolder)convertView.getTag();
		if(obj == null) return;
		final CollectionHolder holder = (CollectionHolder)obj;
		final Program programItem = mProgramItems.get(position);
		// Listeners are replaced on every bind because cells are recycled; each closure captures
		// this bind's position and Program, so an older listener would report the item the cell
		// showed before.
		convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (deleteMode){
					// Only the focused cell shows the delete icon in delete mode; unfocused cells
					// keep the shade.
					holder.deleteIv.setVisibility(hasfocus ? View.VISIBLE : View.GONE);
					holder.shadow.setVisibility(hasfocus ? View.GONE : View.VISIBLE);
				}
				holder.nameTv.setSelected(hasfocus);
				if(hasfocus){
					AnimUtils.textAnim(holder.nameTv);
					// On focus the score slides back to offset 0 and the remaining-count text
					// appears only after that animation ends. On blur the remaining text hides at
					// once and the score slides 26dp down.
					AnimUtils.translationY(holder.scoreTv, 0, new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							holder.remainTv.setVisibility(View.VISIBLE);
						}
					});

					// The focus callback fires only when sUserCountType is 1, and only on gaining
					// focus.
					if (BusinessConfig.sUserCountType == 1 && getFocusListener() != null) {
						getFocusListener().onFocus(position, programItem);
					}
				} else {
					holder.remainTv.setVisibility(View.INVISIBLE);
					AnimUtils.translationY(holder.scoreTv, StbApp.dp2px(26), null);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getClickListener() != null) {
					getClickListener().OnItemClick(programItem);
				}
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press is consumed only when the click listener also implements
				// OnItemLongClickListener; returning false otherwise leaves the press to the
				// view's default handling.
				if(getClickListener() instanceof OnItemLongClickListener) {
					((OnItemLongClickListener)getClickListener()).OnItemLongClick(programItem);
					return true;
				}
				return false;
			}
		});
		convertView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down events for DPAD_DOWN and DPAD_RIGHT go to the key listener, and
				// its return value decides whether the event is consumed; every other key falls
				// through with false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_DOWN:
							if (getKeyListener() != null) {
								return getKeyListener().onDown(v, position, programItem);
							}
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							if (getKeyListener() != null) {
								return getKeyListener().onRight(v, position, programItem);
							}
							break;
					}

				}
				return false;
			}
		});

		holder.nameTv.setText(programItem.name);
		// Clears remaining-episode text a recycled cell may still carry; only the half-numbered
		// series branch sets it again.
		holder.remainTv.setText(null);
		holder.scoreTv.setVisibility(View.VISIBLE);

		((View) holder.posterIv.getParent()).setBackgroundDrawable(StaticResources.getPosterDefault());
		//先恢复默认背景，防止回收池poster对象obj对应的图片显示异常,最好同时设置setImageDrawable和setBackgroundDrawable同上
		holder.posterIv.setImageDrawable(null);
		holder.posterIv.setBackgroundDrawable(null);
		if(programItem.poster_list != null){
			// For a type-2 item whose id differs from its series id, the poster directory has
			// every occurrence of the id text replaced with the series id, so the series poster is
			// shown. For example, id 123 and series 45 turn a dir containing 123 into one
			// containing 45. This changes the shared Program, so a later bind finds no id left to
			// replace.
			if (programItem.type == 2 && programItem.series_id != programItem.id && programItem.poster_list.dir != null && BusinessConfig.sPosterHistoryForceSeries) {
				programItem.poster_list.dir = programItem.poster_list.dir.replace(String.valueOf(programItem.id), String.valueOf(programItem.series_id));
			}
			String url = PosterUtils.getPoster(programItem, programItem.poster_list);
			// With no URL the cell keeps the default poster background set on the parent above.
			if(!TextUtils.isEmpty(url)) {
				ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(mContext.getApplicationContext());
				BaseImageFetchTask task = fetcher.getBaseTask(url);
				task.setTaskType(ImageFetchTask.TaskType.BACKGROUND);		//背景图，不需要淡入特效
				fetcher.loadImage(task, holder.posterIv);
			}
		}

		bindProviderIcon(holder.iconIv, programItem);
		// The right-hand tag icon is cleared before tag processing, so a recycled cell cannot keep
		// the previous item's tag if none applies.
		holder.iconRight.setImageDrawable(null);
		holder.iconRight.setBackgroundDrawable(null);
		StaticResources.proccessTagForView(PosterUtils.getSharedFetcher(holder.iconRight.getContext()),holder.iconRight, programItem);

		// Types 2 and 4 show series progress or a score, 5 shows the singer, and 21 shows the
		// subject tag. Any other type leaves scoreTv visible with whatever text it already had.
		switch(programItem.type){
			case 2:
			case 4:
				// More than one episode means progress text in white; otherwise the item is
				// treated as a single title showing a red score.
				if(programItem.series_total > 1){
					int color = mContext.getResources().getColor(R.color.white);
					holder.scoreTv.setTextColor(color);
					// Indexes of eight or more characters get no episode text in this branch;
					// scoreTv is cleared.
					if (programItem.series_idx.length() >= 8){
						holder.scoreTv.setText(null);
						Log.d(TAG, "name " + programItem.name + " series_num " + programItem.series_num);
						if (programItem.series_num > 0 || programItem.series_total <= 0 ) {
						}else {
						}
					}else {
						int total_num = programItem.series_total;
						String last_idx = programItem.series_idx;
						Log.d(TAG, "seriesIndex = " +last_idx);
						// Numeric indexes are compared with the total. For example, idx "12" of
						// total 20 gives the to_collect text with 12, and "20" of 20 gives
						// complete_collect with 20. An empty idx counts as the total, so it reads
						// as complete. Named parts and idx_type 4 take the else branch.
						if (programItem.idx_type != 4 && !last_idx.equals("上") && !last_idx.equals("中") &&
								!last_idx.equals("下") && !last_idx.equals("普通话版") && !last_idx.equals("原声版")) {
							// Integer.valueOf needs a numeric string here; the named parts listed
							// above are excluded before this point.
							int last_num = TextUtils.isEmpty(programItem.series_idx) ? total_num : Integer.valueOf(programItem.series_idx);
							if (last_num == total_num)
								holder.scoreTv.setText(String.format(mContext.getString(R.string.complete_collect), String.valueOf(programItem.series_total)));
							else
								holder.scoreTv.setText(String.format(mContext.getString(R.string.to_collect), programItem.series_idx));
						} else {
							// 上中下集--西游记
							if (last_idx.equals("下"))
								holder.scoreTv.setText(String.format(mContext.getString(R.string.complete_collect), last_idx));
							else
								holder.scoreTv.setText(String.format(mContext.getString(R.string.to_collect), last_idx));

							// 这里需要针对上中下集的剧情
							int remain = -1;
							// Remaining parts after the last viewed one: 上 gives 2 when there are
							// more than two parts and 1 otherwise, 中 gives 1, and 下 gives 0. Other
							// names keep -1, which clears the text.
							if (last_idx.equals("上")) {
								if (programItem.series_total > 2) remain = 2;
								else remain = 1;
							} else if (last_idx.equals("中")) remain = 1;
							else if (last_idx.equals("下")) remain = 0;
							holder.remainTv.setText(remain < 0 ? null : String.format(mContext.getString(R.string.remain_collect), remain));
						}
					}
				}else{
					int color = mContext.getResources().getColor(R.color.red_icon);
					holder.scoreTv.setTextColor(color);
					// The score is stored in tenths, so 85 is shown as "8.5".
					holder.scoreTv.setText(String.valueOf(programItem.score / 10.0));
					// A zero duration means the details are not loaded yet. Once the request
					// stores the duration in this Program, the next bind goes straight to
					// updateMovieUI.
					if (programItem.duration == 0){
						getMovieDetail(programItem, holder);
					}else {
						updateMovieUI(programItem, holder);
					}
					//评分
					if(BusinessConfig.sDisableScore || BusinessConfig.sDisableContentTypeShowScores.contains(programItem.content_type)) {
						holder.scoreTv.setVisibility(View.INVISIBLE);
					} else {
						holder.scoreTv.setVisibility(programItem.score > 0 ? View.VISIBLE : View.INVISIBLE);
					}
				}
				break;
			case 5:
				int color = mContext.getResources().getColor(R.color.white);
				holder.remainTv.setVisibility(View.GONE);
				holder.scoreTv.setTextColor(color);
				holder.scoreTv.setText(programItem.singer_name);
				break;
			case 21:
				holder.tagSubjectTv.setVisibility(View.VISIBLE);
				holder.remainTv.setVisibility(View.GONE);
				holder.scoreTv.setVisibility(View.GONE);
				break;
		}
		// When HomedAPI.sVersion is at least 132608, the tag text from StaticResources replaces
		// any score or progress text set above, and a null result hides the view.
		if (HomedAPI.sVersion >= 132608L) {
			CharSequence text = StaticResources.processTextTag(programItem);
			holder.scoreTv.setText(text);
			holder.scoreTv.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
		// The delete icon always starts hidden; only the focus listener shows it.
		holder.deleteIv.setVisibility(View.GONE);
		holder.shadow.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onChildViewDetached(View child) {
		CollectionHolder holder = (CollectionHolder)child.getTag();
		// When a cell is detached, ImageWorker gets both the poster's image and its background
		// back, matching the image and background cleared before each bind.
		ImageWorker.releaseImageView(holder.posterIv);
		ImageWorker.releaseViewBackground(holder.posterIv);
	}

	@Override
	public View createView(ViewGroup parent, int position) {
		// Inflated without a parent; the holder tag set below is what bindData and
		// onChildViewDetached rely on.
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.user_collection_gv_item, null);
		CollectionHolder holder = new CollectionHolder(convertView);
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * series_idx is formatted as a date through DateUtils. The item counts as complete when
	 * series_num equals series_total. The remaining count is series_num minus the 1-based last
	 * viewed position, for example 30 - 12 = 18.
	 */
	private void updateSeriesUI(FavoriteItem favoriteItem, CollectionHolder holder){
		String date = DateUtils.ymdToY_M_D(favoriteItem.series_idx);
		Log.d(TAG , "updateSeriesUI " + date);
		if(favoriteItem.series_num == favoriteItem.series_total){
			holder.scoreTv.setText(String.format(mContext.getString(R.string.complete_stage),date));
		}else {
			holder.scoreTv.setText(String.format(mContext.getString(R.string.to_stage),date));
		}
		holder.remainTv.setText(String.format(mContext.getString(R.string.remain_stage), String.valueOf(favoriteItem.series_num - favoriteItem.last_viewd_series_idx)));
	}

	private void updateMovieUI(Program favoriteItem, CollectionHolder holder){

	}

	/**
	 * Asks for page 1 of up to 100 entries of the series, with isdesc set to 0. It then finds the
	 * 1-based position of the last viewed index in that page. If no entry matches,
	 * last_viewd_series_idx keeps its old value; series_num is still updated before the UI
	 * refresh.
	 */
	private void getSeriesList(final FavoriteItem favoriteItem, final CollectionHolder holder){
		Log.d(TAG ,"getSeriesList series idx " + favoriteItem.series_idx + " name " + favoriteItem.name);
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("pageidx", "1");
		params.put("pagenum", "100");
		params.put("seriesid", String.valueOf(favoriteItem.series_id));
		params.put("isdesc", "0");

		// The root URL is set on the shared ServiceHelper just before the call, so the request
		// goes to the series-info endpoint; the same helper is pointed elsewhere in
		// getMovieDetail.
		Network.getServiceHelper().setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		Network.getServiceHelper().callServiceAsync(mContext, params, Series.class, new ServiceHelper.ResponseHandlerT<Series>() {

			@Override
			public void onResponse(boolean success, Series object) {
				if(success && object != null){
					if(object.getVideo_list() != null && !object.getVideo_list().isEmpty()){
						String idx = favoriteItem.last_viewed_idx;
						Log.d(TAG ,"last view idx " + idx);
						for(int i = 0; i < object.getVideo_list().size(); i++){
							Series.SeriesIdx item = object.getVideo_list().get(i);
							Log.d(TAG ,"getSeriesList series idx " + item.series_idx);
							if(item.series_idx.equals(idx)){
								favoriteItem.last_viewd_series_idx = i+1;
								break;
							}
						}
						Log.d(TAG ,"getSeriesList series idx number " + favoriteItem.last_viewd_series_idx);
						favoriteItem.series_num = object.getSeries_num();
						Log.d(TAG ,"getSeriesList series Series_num " + object.getSeries_num());
						updateSeriesUI(favoriteItem, holder);
					}
				}
			}
		});
	}

	/**
	 * On success a non-null response stores its duration in the Program before updateMovieUI runs.
	 * On failure nothing changes, so duration stays 0 and the next bind requests it again.
	 */
	private void getMovieDetail(final Program programItem, final CollectionHolder holder){
		Log.d(TAG ,"getMovieDetail video id "+  programItem.id + " name "+programItem.name);
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("videoid", String.valueOf(programItem.id));

		Network.getServiceHelper().setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
		Network.getServiceHelper().callServiceAsync(mContext, params, Movie.class, new ServiceHelper.ResponseHandlerT<Movie>() {

			@Override
			public void onResponse(boolean success, Movie object) {
				Log.d(TAG ,"getMovieDetail onResponse success "+success);
				if(success){
					if(object != null){
						Log.d(TAG ,"getMovieDetail onResponse getDuration " + object.getDuration() + " getOff_time" + object.getOff_time());
						programItem.duration = object.getDuration();
					}
					updateMovieUI(programItem, holder);
				}
			}
		});
	}

	/**
	 * Caches the cell's child views once per inflated layout so binding skips repeated lookups.
	 * The theme's focus and text colours are applied here, once per cell rather than on every
	 * bind.
	 */
	static class CollectionHolder{
		View shadow;
		TextView nameTv;
		TextView remainTv;
		TextView scoreTv;
		ImageView posterIv;
		TextView tagSubjectTv;
		ImageView deleteIv;
		ImageView iconIv;
		ImageView iconRight;

		public CollectionHolder(View convertView) {
			shadow = convertView.findViewById(R.id.shadow);
			nameTv = (TextView)convertView.findViewById(R.id.name_tv);
			remainTv = (TextView)convertView.findViewById(R.id.remian_tv);
			scoreTv = (TextView)convertView.findViewById(R.id.score_tv);
			posterIv = (ImageView)convertView.findViewById(R.id.poster_iv);
			tagSubjectTv = (TextView)convertView.findViewById(R.id.tag_subject_tv);
			deleteIv = (ImageView) convertView.findViewById(R.id.delete_iv);
			iconIv = convertView.findViewById(R.id.item_icon);
			iconRight = convertView.findViewById(R.id.item_icon_right);

			ThemeManager.Theme theme = ThemeManager.mainTheme;
			nameTv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
			// The name text takes the theme's focus text colour in its focused or selected state
			// and the normal text colour otherwise.
			nameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));


		}
	}

	/**
	 * The provider icon comes from StaticResources, which loads it through the shared poster
	 * fetcher for this view's context.
	 */
	private void bindProviderIcon(ImageView view, Program program) {
		StaticResources.setProviderIdForView(PosterUtils.getSharedFetcher(view.getContext()), view, program);
	}
}
