/*
 * Builds one portal row out of three slots and a strip below them. The first slot is a live video
 * preview, a slideshow pager or a single poster. The second slot is a watch-history panel, a
 * poster or a text list, and the third is an image ad or a poster. setLineEntry reads the line's
 * template to decide which views are visible, then refreshLineEntry gets the programs, and
 * showItems hands them out in order to whichever slots are visible, advancing one shared count.
 * init must run first, because it finds every view and creates the helpers that the later calls
 * use; onLineActive then starts or stops the slideshow and video and reloads history.
 */
package com.melsadex.join.homed.stbportal.ui.widget.sd;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdLoader;
import com.melsadex.join.homed.lib.data.history.HistoryItem;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.INumberShortcut;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.homed.stbportal.ui.widget.ColumnLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramGridAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.vod.ICHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//标签推荐栏目
public class LabelRecommendLine extends BaseVideoLine implements INumberShortcut {
	/**
	 * Container for the live video preview in the first slot; it is shown only when template.play
	 * is 1 or 2.
	 */
	View firstLive;
	/**
	 * Watch-history panel in the second slot, shown only when template.history is exactly 1; the
	 * views inside it are looked up in initHistory.
	 */
	View secondHistory;
	
	/**
	 * Show the current channel, event and time for the live preview, unless template.play_content
	 * replaces that text.
	 */
	TextView time, event, channel;
	/**
	 * Strip below the slots; it holds label columns (ColumnLine.ItemAdapter) or, for patch-wall
	 * lines, leftover programs (ProgramGridAdapter).
	 */
	WeightGridLayout hlist;
	LiveVideoPlayHelper videoPlayHelper;

	public LabelRecommendLine(Context context) {
		super(context);
	}

	public LabelRecommendLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Chooses which view fills each slot from the template, sets focus configs, then binds data
	 * through refreshLineEntry. Visibility must be settled before that call, because showItems
	 * decides where programs go by checking visibility.
	 */
	@Override
	public void setLineEntry(LineEntry lineEntry) {
		Log.d(TAG, "setLineEntry " + lineEntry.parent.name);
		super.setLineEntry(lineEntry);

		// liveType is passed to videoPlayHelper.setVodProgram: it is 0 for play == 1 and 1 for
		// play == 2.
		boolean isLive = false;
		boolean isHistory = false;
		int liveType = 0;
		// The tag badge sits in the corner of the live view, with its top and right margins both
		// taken from theme.tagMargin in dp; play == 2 clears the badge.
		ImageView iv = (ImageView) firstLive.findViewById(R.id.tag);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
		lp.topMargin = StbApp.dp2px(getTheme().tagMargin);
		lp.rightMargin = lp.topMargin;
		iv.setImageDrawable(StaticResources.tag_live);
		// play 1 means live with the badge and play 2 means live type 1 without it; play 3, any
		// other value or null leaves isLive false.
		if (lineEntry.template != null && lineEntry.template.play != null) {
			if (lineEntry.template.play == 1) {
				isLive = true;
			} else if (lineEntry.template.play == 2) {
				isLive = true;
				liveType = 1;
				iv.setImageDrawable(null);
			} else if (lineEntry.template.play == 3) {
				isLive = false;
			}
		}

		if (lineEntry.template != null && lineEntry.template.history != null) {
			isHistory = lineEntry.template.history == 1;
		}
		
		((View)event.getParent()).setVisibility(View.VISIBLE);
		// A non-empty play_content, with play set and not 3, replaces the live channel info:
		// channel and time are hidden, "no" (any case) hides the whole event row, and any other
		// text is shown centered. The row is made visible just above, so switching entries undoes
		// an earlier "no".
		if (lineEntry != null && lineEntry.template != null && lineEntry.template.play != null
				&& lineEntry.template.play != 3 && !TextUtils.isEmpty(lineEntry.template.play_content)) {
			channel.setVisibility(View.GONE);
			time.setVisibility(View.GONE);
			if ("no".equalsIgnoreCase(this.lineEntry.template.play_content)) {
				((View) event.getParent()).setVisibility(View.GONE);
			} else {
				event.setText(this.lineEntry.template.play_content);
				event.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		// The second and third posters zoom by the theme amount on focus, and the larger first
		// poster zooms by half that amount; the pager shares the first poster's config.
		FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect)
				.zoom(getTheme().posterFocusZoom).onTop(false);
		initItem(secondPoster, fConfig);
		initItem(thirdPoster, fConfig);
		fConfig = new FocusConfig(R.drawable.portal_focus_rect)
				.zoom(getTheme().posterFocusZoom / 2.0f).onTop(false);
		initItem(firstPoster, fConfig);
		firstPager.setTag(R.id.tag_focus_type, fConfig);

		// The first slot shows exactly one of three views: live video, a pager when
		// template.slideshow is above 1, or a single poster.
		if (isLive) {
			firstLive.setVisibility(View.VISIBLE);
			firstPoster.setVisibility(View.GONE);
			firstPager.setVisibility(View.GONE);
			// The video starts with no program; showItems supplies one later only when playType is
			// 1.
			videoPlayHelper.setVodProgram(liveType, null);
		} else {
			if (lineEntry.template != null && lineEntry.template.slideshow > 1) {
				slideShowHelper.configSlideShow(this.lineEntry.template);
				firstPager.setVisibility(View.VISIBLE);
				firstPoster.setVisibility(View.GONE);
			} else {
				firstPoster.setVisibility(View.VISIBLE);
				firstPager.setVisibility(View.GONE);
			}

			firstLive.setVisibility(View.GONE);
		}

		// History replaces both the second poster and the grid. Without history, the poster is the
		// default, and showItems may still swap it for the grid based on titlelist.
		if (isHistory) {
			secondHistory.setVisibility(View.VISIBLE);
			secondPoster.setVisibility(View.GONE);
			secondGrid.setVisibility(View.GONE);
			initHistory();
		} else {
			secondHistory.setVisibility(View.GONE);
			secondGrid.setVisibility(View.GONE);
			secondPoster.setVisibility(View.VISIBLE);
		}

		refreshLineEntry();
	}

	/**
	 * When hasTopPrograms returns 1, the programs are shown at once. Otherwise an update is
	 * requested that calls showTopPrograms when done, and a result of 0 also calls showEmpty. The
	 * label strip is rebuilt on every call.
	 */
	@Override
	public void refreshLineEntry() {
		final LineEntry lineEntry = this.lineEntry;
		int data = lineEntry.parent.hasTopPrograms(lineEntry);
		if (data == 1) {
			showTopPrograms(lineEntry);
		} else {
			lineEntry.parent.updateTopPrograms(lineEntry, new Runnable() {

				@Override
				public void run() {
					showTopPrograms(lineEntry);
				}
			});

			if (data == 0)
				showEmpty();
		}

		// Label columns are used only for lines that are not patch walls and whose label has
		// children.
		if (lineEntry.parent.isPatchWall == false
				&& lineEntry.parent.label != null
				&& lineEntry.parent.label.children != null) {
			List<ProgramType> list = new ArrayList<ProgramType>(
					lineEntry.parent.label.children);
			// The strip holds at most 6 entries. With 9 children, subList(0, 5) keeps 5 of them
			// and the "全部" entry is put at index 0, giving 6. With 6 or fewer children, all are
			// kept and no "全部" entry is added.
			int limit = 6;
			if (list.size() > limit) {
				list = list.subList(0, limit - 1);
				// create label
				if (all == null
						|| all.poster_list != lineEntry.parent.label.poster_list) {
					all = new ProgramType();
					all.name = "全部";
					all.poster_list = lineEntry.parent.label.poster_list;
				}
				list.add(0, all);
			}

			ColumnLine.ItemAdapter adapter = (ColumnLine.ItemAdapter) hlist
					.getAdapter();
			if (adapter == null) {
				adapter = new ColumnLine.ItemAdapter(hostColumns, imgFetcher);
				hlist.setAdapter(adapter);
			}
			adapter.setItems(list);
			// Kept for onNumberKey, so number key n opens entry n-1; when "全部" is present it is
			// key 1.
			this.list = list;
		}
	}

	ProgramType all;

	/**
	 * Uses the line's own data when lineEntry.hasTopPrograms() is 1, and otherwise the parent's
	 * topPrograms. For patch walls, up to 6 programs after those the slots used go to the strip:
	 * with 10 programs and 4 used, subList(4, 10) passes 6.
	 */
	protected void showTopPrograms(final LineEntry lineEntry) {
		List<Program> list = lineEntry.hasTopPrograms() == 1 ? (List<Program>) lineEntry.data : lineEntry.parent.topPrograms;
		if (list != null && list.size() > 0) {
			int count = showItems(list);
			if (lineEntry.parent.isPatchWall) {
				if(list.size() > count) {
					int limit = 6;
					int end = Math.min(limit + count, list.size());
					showPatchWallColumns(list.subList(count, end));
				}
			}
		} else {
			showEmpty();
		}
	}

	TextView history;
	WeightGridLayout historyList;
	TextView emptyHistory;

	/**
	 * Looks up the history panel's views and styles them from the theme. It runs on every
	 * setLineEntry call that shows history.
	 */
	private void initHistory() {
		emptyHistory = (TextView) secondHistory.findViewById(R.id.empty);
		history = (TextView) secondHistory.findViewById(R.id.history);
		historyList = (WeightGridLayout) secondHistory
				.findViewById(R.id.history_list);
		historyList.setPopulateOptimization(true);
		Drawable draw = new ColorDrawable(0x26FFFFFF);
		// The divider color is the same one used for the separators in
		// HistoryItemAdapter.loadViews; empty cells also get dividers.
		historyList.setDivider(draw, draw);
		historyList.setDrawEmptyCellDivider(true);
		ThemeManager.Theme theme = getTheme();
		secondHistory.setBackgroundDrawable(StaticResources.buildRoundRect(
				theme.commonItemBgColor, theme.posterCornerRaiusDp));

		emptyHistory.setTypeface(theme.primaryTypeface);
		history.setTypeface(theme.primaryTypeface);
		emptyHistory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
		history.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);

		// The focused state uses the theme's rounded focus drawable and any other state a
		// transparent one; the text color follows the same focused/unfocused pair.
		history.setBackgroundDrawable(ResUtils.getDrawableList(
				theme.getPrimaryFocusDrawable(theme.posterCornerRaiusDp),
				new ColorDrawable(0)));
		history.setTextColor(ResUtils.getColorList(
				theme.primaryTextFocusColor, theme.primaryTextColor));

		if (theme.isImageFocus()) {
			FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect)
					.zoom(getTheme().posterFocusZoom).noFocusFrame(
							getTheme().noFocusFrameForText);
			history.setTag(R.id.tag_focus_type, fConfig);
		}
			
		history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the user center with extra_fragment 1. FLAG_ACTIVITY_NEW_TASK is needed
				// when the view's context is not an Activity.
				Intent intent = EntryRouter.getUserCenter();
				intent.putExtra("extra_fragment", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}
		});
	}

	/**
	 * Reuses the strip's adapter when it has one, replacing only its items, and creates a
	 * ProgramGridAdapter with the patchWallColumns host otherwise.
	 */
	private void showPatchWallColumns(List<Program> list) {
		ProgramGridAdapter adapter = (ProgramGridAdapter) hlist.getAdapter();
		if (adapter == null) {
			hlist.setAdapter(new ProgramGridAdapter(imgFetcher, patchWallColumns, list));
		} else {
			adapter.setItems(list);
		}
	}

	private void showEmpty() {
		
	}

	/**
	 * The program that would have gone to the third slot when that slot shows an ad; it is
	 * recorded but not counted as used.
	 */
	Program thirdProgram;
	/**
	 * Fills the visible slots in a fixed order: first poster, live video, pager, second poster or
	 * grid, then third poster. It returns how many programs were taken. Example: with the first
	 * poster and second poster visible, no ad and 5 programs, it binds items 0, 1 and 2 and
	 * returns 3.
	 */
	protected int showItems(List<Program> list) {
		int count = 0;
		if (firstPoster.getVisibility() == View.VISIBLE && list.size() > count) {
			bindItem(firstPoster, list.get(count++), 0);
		}
		// The live slot takes a program only when the helper's playType is 1; for type 0 it plays
		// without one.
		if (firstLive.getVisibility() == View.VISIBLE && videoPlayHelper.playType == 1 && list.size() > count) {
			videoPlayHelper.setVodProgram(videoPlayHelper.playType, list.get(count++));
		}
		// The count advances by the full slideshow size even when fewer programs were left. With
		// slideshow 3 and 2 remaining, count ends past the list size, so every later size check
		// fails.
		if (firstPager.getVisibility() == View.VISIBLE && list.size() > count) {
			slideShowHelper.showItems(imgFetcher, hostSlideshow, list.subList(count, 
					Math.min(count + lineEntry.template.slideshow, list.size())));
			count += lineEntry.template.slideshow;
		}
		// The second slot becomes the text grid when titlelist is above 1, or when it is exactly 1
		// and the next program's type is 8; otherwise it is the poster.
		if (lineEntry.template != null && (list.size() > count) && 
				(secondPoster.getVisibility() == View.VISIBLE || secondGrid.getVisibility() == View.VISIBLE)) {
			if (lineEntry.template.titlelist > 1 || (lineEntry.template.titlelist == 1 && list.get(count).type == 8)) {
				secondGrid.setVisibility(View.VISIBLE);
				secondPoster.setVisibility(View.GONE);
			} else {
				secondGrid.setVisibility(View.GONE);
				secondPoster.setVisibility(View.VISIBLE);
			}
		}
		if (secondPoster.getVisibility() == View.VISIBLE && list.size() > count) {
			bindItem(secondPoster, list.get(count++), 1);
		}
		if (secondGrid.getVisibility() == View.VISIBLE && list.size() > count) {
			messageListHelper.showItems(getTheme(), list.subList(count, Math.min(count + lineEntry.template.titlelist, list.size())));
			count += lineEntry.template.titlelist;
		}
		// When image ads are on and the template has an ad id, the third slot loads the ad; the
		// program at count is only recorded, so the returned count excludes it.
		if (BusinessConfig.sEnableHomedImageAd && lineEntry.template != null && lineEntry.template.getAdid(0) != null) {
			thirdProgram = list.size() > count ? list.get(count) : null;
			imgAdLoader.setAdUri(StbApp.sApp.mOpApp.getAdUrl(
					lineEntry.template.getAdid(0), null));
		} else {
			if (list.size() > count)
				bindItem(thirdPoster, list.get(count++), 2);
		}	
		
		return count;
	}

	/**
	 * Passes the activated state to all three slot posters and to every child currently in the
	 * strip.
	 */
	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		ItemHolder.setActivatedView(firstPoster, activated);
		ItemHolder.setActivatedView(secondPoster, activated);
		ItemHolder.setActivatedView(thirdPoster, activated);
		
		if (hlist != null) {
			int count = hlist.getChildCount();
			for (int i = 0; i < count; ++i) {
				View view = hlist.getChildAt(i);
				ItemHolder.setActivatedView(view, activated);
			}
		}
	}

	/**
	 * Clears loadedAdUrl so the next ad callback loads its image again instead of skipping it as
	 * unchanged. Each strip child is released as an ItemHolder view, or else as an IDrawableHost.
	 */
	@Override
	public void releaseBitmaps() {
		if (lineEntry != null)
			Log.d(TAG, "releaseBitmaps " + lineEntry.parent.name);
		super.releaseBitmaps();
		ItemHolder.releaseView(firstPoster);
		ItemHolder.releaseView(secondPoster);
		ItemHolder.releaseView(thirdPoster);
		loadedAdUrl = null;
		if (imgAdLoader != null)
			imgAdLoader.setAdUri(null);
		slideShowHelper.releaseBitmaps();
		if (hlist != null) {
			int count = hlist.getChildCount();
			for (int i = 0; i < count; ++i) {
				View view = hlist.getChildAt(i);
				if (!ItemHolder.releaseView(view)) {
					if (view instanceof IDrawableHost) {
						ImageWorker.releaseDrawableHost((IDrawableHost) view, null);
					}
				}
			}
		}
	}

	MessageListHelper messageListHelper;

	/**
	 * Loads the third slot's ad. A failure or an empty ad URL falls back to showDefaultAd.
	 * loadedAdUrl is set only when the fetch completes with code 0, so a failed load is tried
	 * again next time. An unchanged URL returns before trackAd, so a skipped ad is not tracked
	 * again.
	 */
	ImgAdLoader imgAdLoader = new ImgAdLoader(new ImgAdLoader.IImgHost() {
		@Override
		public void onLoadingFailed() {
			showDefaultAd();
		}

		@Override
		public void showAdItem(ListAd item, boolean hasNextPage) {
			currentAdItem = item;
			final ItemHolder view = (ItemHolder) thirdPoster
					.getTag();
			final String url = item.getAdUrl();
			if (TextUtils.isEmpty(url)) {
				showDefaultAd();
			} else {
				if (url.equals(loadedAdUrl)) {
					Log.d(TAG, "ad url not changed skip " + url);
					return;
				} else {
					// The completion listener is attached to the fetch task for this URL before
					// loadImage starts it.
					BaseImageFetchTask task = imgFetcher.getBaseTask(url);
					task.setListener(new ImageFetchListener() {
						@Override
						public void OnComplete(int code) {
							if (code == 0) {
								loadedAdUrl = url;
							}
						}
					});
				}
				imgFetcher.loadImage(url, view.homedProgramView);
			}
			ICHelper.getInstance().trackAd(item.adsoltid, 2,
					 item.adid, url, imgAdLoader.getAdUri());
		}
		@Override
		public void onImageDuration() {
			
		}
		@Override
		public void onLoopComplete(int count) {
			
		}
	});

	/**
	 * Ad bookkeeping: the last ad shown, and the URL (or "default") that last loaded into the
	 * third slot.
	 */
	ListAd currentAdItem;
	String loadedAdUrl;
	ViewGroup firstPager;

	/**
	 * Shows the fallback ad image only if shouldBindImage() is true. The theme's portalLiveAdImage
	 * is used when set, and the bundled portal_pic2_2 drawable otherwise. "default" in loadedAdUrl
	 * stops repeat loads; for the theme image it is set only after a load that succeeds.
	 */
	void showDefaultAd() {
		if ("default".equals(loadedAdUrl)) {
			Log.d(TAG, "ad url not changed skip default");
			return;
		}
		final ItemHolder view = (ItemHolder) thirdPoster.getTag();
		ThemeManager.Theme theme = getTheme();
		if (shouldBindImage()) {
			if (theme.portalLiveAdImage != null) {
				theme.loadDrawable(view.homedProgramView, null, theme.portalLiveAdImage, imgFetcher, new ImageFetchListener() {
					@Override
					public void OnComplete(int code) {
						if (code == 0) {
							loadedAdUrl = "default";
						}
					}
				});
			} else {
				view.homedProgramView.setDrawable(null, getResources()
						.getDrawable(R.drawable.portal_pic2_2));
				loadedAdUrl = "default";
			}
		}
	}

	/**
	 * Finds all slot views and creates the video, slideshow and message-list helpers that
	 * setLineEntry and showItems need.
	 */
	@Override
	protected void init() {
		super.init();
		firstLive = findViewById(R.id.p1_live);
		videoPlayHelper = new LiveVideoPlayHelper(this, firstLive);

		secondHistory = findViewById(R.id.p2_history);

		time = (TextView) findViewById(tvkit.item.R.id.time);
		event = (TextView) findViewById(R.id.event);
		channel = (TextView) findViewById(R.id.channel);
		// All three info views start visible with the event text left-aligned; setLineEntry may
		// hide them or center the event.
		time.setVisibility(View.VISIBLE);
		event.setVisibility(View.VISIBLE);
		channel.setVisibility(View.VISIBLE);
		event.setGravity(Gravity.LEFT);

		hlist = (WeightGridLayout) findViewById(R.id.hlist);
		hlist.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		firstPoster = findViewById(R.id.p1);
		secondPoster = findViewById(R.id.p2);
		thirdPoster = findViewById(R.id.p3);

		firstPager = (ViewGroup) findViewById(com.melsadex.join.ui.ext.R.id.p1_pager);
		secondGrid = (WeightGridLayout) findViewById(R.id.p2_grid);
		secondGrid.setPopulateOptimization(true);
		slideShowHelper = new SlideShowHelper(firstPager);
		messageListHelper = new MessageListHelper(secondGrid);
			
		// If commonOp returns an ICustomAdDataLoader, the ad loader uses it as its data source.
		Object obj = StbApp.sApp.mOpApp.commonOp(44, imgAdLoader);
		if (obj instanceof ImgAdLoader.ICustomAdDataLoader)
			imgAdLoader.customAdDataLoader = (ImgAdLoader.ICustomAdDataLoader) obj;
	}
	
	View secondPoster, thirdPoster, firstPoster;
	WeightGridLayout secondGrid;
	SlideShowHelper slideShowHelper;
	
	/**
	 * Adapter host for patch-wall programs in the strip: image key "258x120", no name area, and
	 * view mode 3. The media name is set only when template.medianame is present and template.app
	 * is not -1.
	 */
	ProgramAdapter.AdapterHost patchWallColumns = new BaseLine.BaseLineAdapterHost() {
		public int getItemLayoutId() {
			return R.layout.portal_item_program0;
		};
		
		public String getImgKey(int position) {
			return "258x120";
		}
		
		@Override
		public void onItemInit(com.melsadex.join.homed.stbportal.ui.widget.ItemHolder holder) {
			holder.homedProgramView.mode = 3;
			holder.homedProgramView.setNameHeight(0);
		}
		
		@Override
		public void bindData(ItemHolder holder, int position) {
			super.bindData(holder, position);
			if (lineEntry != null && (lineEntry.template != null && lineEntry.template.medianame != null
					&& lineEntry.template.app != -1)) {
				holder.homedProgramView.setMedianame(lineEntry.template.showName(holder.data, true) ? 1 : 0);
			}
		};
	};
	
	
	/**
	 * Adapter host for the three slot posters. Position 0 uses the wide "834x502" key, positions 1
	 * and 2 use "402x502", and anything above 2 uses "320x400"; bindItem passes 3 for live
	 * programs.
	 */
	ProgramAdapter.AdapterHost host = new BaseLine.BaseLineAdapterHost() {
		public String getImgKey(int position) {
			if (position > 2) {
				return "320x400";
			} else {
				StringBuilder builder = new StringBuilder();
				builder.append("recommend_2.jpg|");
				builder.append(position == 0 ? "834x502" : "402x502");
				return builder.toString();
			}
		}
		
		public void bindData(com.melsadex.join.homed.stbportal.ui.widget.ItemHolder holder, int position) {
			super.bindData(holder, position);
			if (lineEntry != null && (lineEntry.template != null && lineEntry.template.medianame != null)) {
				holder.homedProgramView.setNameOnPoster(lineEntry.template.showName(holder.data, false), 0);
			}
		};
	};
	
	/**
	 * Host for slideshow pages: each page spans the full width, has no focus of its own and hides
	 * its info. Clicks are handled by the same host the slot posters use.
	 */
	ProgramAdapter.AdapterHost hostSlideshow = new BaseLine.BaseLineAdapterHost() {
		public String getImgKey(int position) {
			return "recommend_2.jpg|834x502";
		}
		
		public int getItemLayoutId() {
			return R.layout.portal_item_program0;
		};
		
		public float getPageWidth(int position) {
			return 1.0f;
		};
		
		public void bindData(com.melsadex.join.homed.stbportal.ui.widget.ItemHolder holder, int position) {
			super.bindData(holder, position);
			holder.homedProgramView.setFocusable(false);
			holder.homedProgramView.setNameHeight(0);
			holder.homedProgramView.mHideInfo = true;
			holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
			if (lineEntry != null && (lineEntry.template != null && lineEntry.template.medianame != null)) {
				holder.homedProgramView.setNameOnPoster(lineEntry.template.showName(holder.data, false), 0);
			}
		}
		
		public boolean onClick(View v) {
			return host.onClick(v);
		};
	};

	/**
	 * Host for label columns: each clicked view's tag is a ProgramType, and the menu for that
	 * type's id is opened.
	 */
	ProgramAdapter.AdapterHost hostColumns = new BaseLine.BaseLineAdapterHost() {
		public boolean onClick(View v) {
			ProgramType type = (ProgramType) v.getTag();
			PortalConfig.openMenu(v.getContext(), lineEntry.parent, type.id);
			return true;
		};
	};

	/**
	 * Binds one program to a slot view through its ItemHolder. Programs of type 1 get position 3
	 * and live-poster settings: mUseLivePoster comes from isLivePosterLine() when
	 * blockItem.channelposter is above -1 and not 3, and is 1 otherwise. Other programs get the
	 * template's name on the poster.
	 */
	protected void bindItem(View v, Program program, int pos) {
		ItemHolder holder = (ItemHolder) v.getTag();
		if (program.type == 1) {
			pos = 3;
			if (lineEntry.blockItem != null && lineEntry.blockItem.channelposter > -1 && lineEntry.blockItem.channelposter != 3) {
				holder.mUseLivePoster = isLivePosterLine();
			} else {
				holder.mUseLivePoster = 1;
			}
			holder.homedProgramView.mLivePoster = holder.mUseLivePoster;
			holder.homedProgramView.mChannelPresentAsName = false;
			holder.homedProgramView.mPosterTopOffset = 0;
		} else {
			if (lineEntry != null && (lineEntry.template != null && lineEntry.template.medianame != null)) {
				holder.homedProgramView.setNameOnPoster(lineEntry.template.showName(program, false), 0);
			}
		}
		holder.setLineEntry(lineEntry);
		holder.bindData(program, pos);
	}

	/**
	 * Creates the ItemHolder once per poster and keeps it in the view's plain tag; every call
	 * replaces the focus config tag.
	 */
	public void initItem(View poster, FocusConfig fConfig) {
		ItemHolder holder = (ItemHolder) poster.getTag();
		if (holder == null) {
			holder = new ItemHolder(imgFetcher, host, poster);
			holder.homedProgramView.setNameHeight(0);
			holder.homedProgramView.mHideInfo = true;
			holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
			poster.setTag(holder);
		}
		poster.setTag(R.id.tag_focus_type, fConfig);
	}

	List<ProgramType> list;
	/**
	 * Number keys are 1-based over the saved label list; 0, a negative number or one past the list
	 * size returns false.
	 */
	@Override
	public boolean onNumberKey(int number) {
		if (list != null && number > 0 && number <= list.size()) {
			ProgramType type = list.get(number - 1);
			PortalConfig.openMenu(getContext(), lineEntry.parent, type.id);
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when play_content overrides the info text. Event times are in seconds and are
	 * multiplied by 1000 for Date: a start_time of 3600 becomes 3600000 ms, shown as start and end
	 * on two lines.
	 */
	@Override
	public void updateChannelInfo(Channel program) {
		if (program != null) {
			if (lineEntry != null && lineEntry.template != null
					&& lineEntry.template.play != null
					&& lineEntry.template.play != 3
					&& !TextUtils.isEmpty(lineEntry.template.play_content)) {
				return;
			}
			channel.setText(program.chnl_name);
			if (program.event_list != null && program.event_list.size() > 0) {
				EventLite p = program.event_list.get(0);
				event.setText(p.event_name);
				time.setText(FMT_HM.format(new Date(p.start_time * 1000L))
						+ "\n" + FMT_HM.format(new Date(p.end_time * 1000L)));
			} else {
				event.setText(null);
				time.setText(null);
			}
		}
	}

	/**
	 * DVB channels carry only a name here, so the event and time texts are cleared.
	 */
	@Override
	public void updateDvbChannelInfo(AbsChannel dvbChannel) {
		if (dvbChannel != null) {
			if (lineEntry != null && lineEntry.template != null
					&& lineEntry.template.play != null
					&& lineEntry.template.play != 3
					&& !TextUtils.isEmpty(lineEntry.template.play_content)) {
				return;
			}
			channel.setText(dvbChannel.getChannelName());
			event.setText("");
			time.setText("");
		}
	}

	/**
	 * Each helper is driven only if its view is visible; the history list is requested again every
	 * time the line becomes active.
	 */
	@Override
	public void onLineActive(boolean active) {
		Log.d(TAG, "onLineActive " + active + ", idleState=" + contentIdleState);
		super.onLineActive(active);
		if (firstPager.getVisibility() == View.VISIBLE)
			slideShowHelper.setActive(active);
		if (firstLive.getVisibility() == View.VISIBLE)
			videoPlayHelper.onLineActive(active);
		if (secondHistory.getVisibility() == View.VISIBLE && active) {
			getHistoryData();
		}
		Log.d(TAG, "onLineActive end");
		Log.d(TAG, "onLineActive end");
	}
	
	@Override
	public void setContentIdleState(int contentIdleState) {
		Log.d(TAG, "setContentIdleState state=" + contentIdleState + ", active=" + isActive);
		super.setContentIdleState(contentIdleState);
		if (firstLive != null && firstLive.getVisibility() == View.VISIBLE && videoPlayHelper != null)
			videoPlayHelper.setPortalIdleState(contentIdleState);
		Log.d(TAG, "setContentIdleState end");
	}
	
	/**
	 * HomedDataManager.sHelper is a shared static, so cache, headers, root URL and serializer are
	 * set just before each call. It asks for types "2|3|4|5", pageidx 1 and pagenum 3. The first
	 * handler gets the response, and the update handler gets any later refreshed data.
	 */
	void getHistoryData() {
		ServiceHelper sHelper = HomedDataManager.sHelper;
		sHelper.setUseCache(true);
		sHelper.setHeaders(StbApp.sApp.getCacheHeader());
		sHelper.setRootUrl(HomedAPI.HISTORY_GET_LIST);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("type", "2|3|4|5");
		params.put("pagenum", "3");
		params.put("pageidx", "1");
		sHelper.callServiceAsync(getContext(), params, RespHistoryList.class,
				new ServiceHelper.ResponseHandlerT<RespHistoryList>() {

					@Override
					public void onResponse(boolean success,
							RespHistoryList result) {
						// A failed call, an unsuccessful result or an empty list all show the
						// empty-history state.
						if (success && result.isSuccess()) {
							if (result.list == null || result.list.size() <= 0) {
								showEmptyHistory();
							} else {
								showHistory(result);
							}
						} else {
							showEmptyHistory();
						}
					}
				}, new ServiceHelper.UpdateHandler<RespHistoryList>() {
					@Override
					public void onUpdateResponse(RespHistoryList result) {
						Log.d(TAG, "on history data update " + result);
						if (result != null && result.isSuccess() && result.list != null 
									&& result.list.size() > 0) {
							showHistory(result);
						} else {
							showEmptyHistory();
						}
					}
				});
	}
	
	
	/**
	 * Shows the empty hint and its background, removes all rows and sets the heading to the plain
	 * history label.
	 */
	protected void showEmptyHistory() {
		emptyHistory.setVisibility(View.VISIBLE);
		emptyHistory.setBackgroundResource(R.drawable.portal_choosed_bg_empty);
		historyList.removeAllViews();
		history.setText(com.melsadex.join.ui.ext.R.string.portal_choosed_history);
	}

	/**
	 * Hides the empty hint but keeps its space (INVISIBLE, not GONE), reuses or creates the
	 * adapter, and sets the heading to the "all history" text.
	 */
	protected void showHistory(RespHistoryList result) {
		emptyHistory.setVisibility(View.INVISIBLE);
		emptyHistory.setBackgroundDrawable(null);
		
		HistoryItemAdapter adapter = (HistoryItemAdapter) historyList.getAdapter();
		if (adapter == null) {
			historyList.setAdapter(new HistoryItemAdapter(result.list));
		} else {
			adapter.setItems(result.list);
		}
		history.setText(StringConfig.sPortalAllHistory);
	}

	/**
	 * Vertical, non-looping grid of history rows built with super(3). Each row is wrapped in a
	 * FrameLayout so that a focused row can widen past its cell.
	 */
	class HistoryItemAdapter extends ArrayLoopWeightGridAdapter<HistoryItem> implements View.OnClickListener, View.OnFocusChangeListener {
		public HistoryItemAdapter(List<HistoryItem> list) {
			super(3);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
			setItems(list);
		}
		
		/**
		 * Fills a LinearLayout by hand: a 1px separator before each row after the first, and
		 * equal-weight rows whose right focus goes to the third poster.
		 */
		public void loadViews(LinearLayout historyList) {
			Context ctx = historyList.getContext();
			historyList.removeAllViews();
			for (int i = 0; i < getCount(); ++i) {
				if (i > 0) {
					View view = new View(ctx);
					view.setBackgroundColor(0x26FFFFFF);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					historyList.addView(view, lp);
				}
				View v = createView(historyList, i);
				bindData(v, i);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
				v.setNextFocusRightId(R.id.p3);
				lp.weight = 1.0f;
				historyList.addView(v, lp);
			}
		}
		/**
		 * convertView is the FrameLayout wrapper, so child 0 is the inflated row that carries the
		 * item tag and the focus background.
		 */
		@Override
		public void bindData(View convertView, int position) {
			ThemeManager.Theme theme = getTheme();
			HistoryItem item = getItem(position);
			View view = ((ViewGroup)convertView).getChildAt(0);
			view.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(theme.posterCornerRaiusDp), new ColorDrawable(0)));
			view.setTag(item);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView info = (TextView) convertView.findViewById(tvkit.item.R.id.info);
			
			if (theme.isImageFocus()) {
				name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				name.setMarqueeRepeatLimit(-1);
				name.setSingleLine();
			}
			
			name.setTypeface(theme.primaryTypeface);
			name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			info.setTypeface(theme.primaryTypeface);
			info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);

			name.setText(item.name);
			// Progress for types 2 and 4. Series show the episode display; otherwise the
			// percentage is rounded up. Example: offtime 30 with duration 600 gives ceil(5.0) = 5,
			// shown as "5%". With offtime 5 the result is ceil(0.83) = 1, which is not above 1, so
			// the "not enough" text is shown.
			if (item.type == 2 || item.type == 4) {
				long duration = item.getDuration();
				if (item.series_total > 1) {
					info.setText(ItemHolder.getSeriesDisplay(
							StringConfig.sPortalWatchTo, false,
							item.series_idx, item.series_total));
				} else if (duration > 0) {
					int offtime = (int) Math.ceil(item.offtime * 100f / duration);
					if (offtime > 1) {
						info.setText(StringConfig.sPortalWatchTo + offtime + "%");
					} else {
						info.setText(StringConfig.sPortalWatchNotEnough);
					}
				}
			} else if (item.type == 3) {
				info.setText("应用");
			}
			
		}
		
		/**
		 * Inflates a row, adds the image-focus config when the theme uses it, and wraps the row in
		 * a non-clipping FrameLayout so its negative margins can draw outside the wrapper.
		 */
		@Override
		public View createView(ViewGroup parent, int position) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_list_item_choosed_history, parent, false); 
			if (getTheme().isImageFocus()) {
				FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect)
						.zoom(getTheme().posterFocusZoom).noFocusFrame(
								getTheme().noFocusFrameForText);
				v.setTag(R.id.tag_focus_type, fConfig);
			}
			v.setOnClickListener(this);
			v.setOnFocusChangeListener(this);
			ViewGroup wrapLayout = new FrameLayout(parent.getContext());
			wrapLayout.setClipChildren(false);
			wrapLayout.addView(v);
			return wrapLayout;
		}
		
		@Override
		public int getYSpace() {
			return 1;
		}
		
		/**
		 * When focused and the theme does not use image focus, a row whose text is wider than its
		 * content area widens through negative margins. Because left is always 0, leftMargin stays
		 * 0 and rightMargin becomes -delta. Example: text 300px and content 200px give rightMargin
		 * -100. Text wider than maxWidth also shrinks the font to dpsize*size/orgWidth, but not
		 * below 12.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ThemeManager.Theme theme = getTheme();
			TextView name = (TextView) v.findViewById(R.id.name);
			if (theme.isImageFocus()) {
				name.setSelected(hasFocus);
			}
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			int dpsize = theme.textDp28;
			float fontSize = dpsize;
			if (hasFocus && !theme.isImageFocus()) {
				int size = (int) Math.ceil(name.getPaint().measureText(name.getText().toString()));
				float orgWidth = size;
				int maxWidth, curWidth;
				int left = 0;
				int right = secondHistory.getRight();
				maxWidth = ((View)secondHistory.getParent()).getWidth() - secondHistory.getLeft();
				size = Math.min(maxWidth, size);
				curWidth = name.getWidth() - name.getPaddingLeft() - name.getPaddingRight();
				if (size > curWidth) {
					int delta = size - curWidth;
					if (left < maxWidth / 2) {
						lp.leftMargin = Math.max(-left, -delta / 2);
						lp.rightMargin = -delta - lp.leftMargin;
					} else {
						lp.rightMargin = Math.max(-maxWidth + right, -delta / 2);
						lp.leftMargin = -delta - lp.rightMargin;
					}
					
					if (orgWidth > size) {
						fontSize = Math.max(12, dpsize * size / orgWidth);
					}
				} else {
					lp.leftMargin = 0;
					lp.rightMargin = 0;
				}
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			} else {
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			}
			v.setLayoutParams(lp);
			// Brings the history panel in front of its siblings so the widened row is not hidden
			// behind them.
			secondHistory.bringToFront();
		}
		
		/**
		 * The row's tag holds its HistoryItem, set in bindData, and HomedDataManager.launch opens
		 * it.
		 */
		@Override
		public void onClick(View v) {
			HistoryItem item = (HistoryItem) v.getTag();
			HomedDataManager.launch(v.getContext(), item);
		}
	}
	
	/**
	 * Formats event start and end times as hours and minutes in updateChannelInfo.
	 */
	SimpleDateFormat FMT_HM = new SimpleDateFormat("HH:mm");
}
