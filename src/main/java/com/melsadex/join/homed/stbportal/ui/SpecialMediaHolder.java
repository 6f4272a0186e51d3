/*
 * Builds and refreshes the special cells of a portal line. getView picks a view kind from the
 * position's itemType, wraps it in a MediaItem stored in itemMap by position, and calls
 * updateItem, which hands off to an update method for that type. Those methods fetch history,
 * favorites, hot keywords, subject lists or ads through ServiceHelper, on worker threads or async
 * callbacks, and post the results back to the grid through TextItemAdapter or the program grid
 * adapters. onLineActive, onDetachedFromWindow and releaseView drive the lifecycle: they mark
 * items for refresh, start or stop slideshows and text flips, and free bitmaps, the recharge
 * receiver and bus registrations. The owner sets baseLine, imgFetcher, hostSlideshow and the
 * slideshow fields before requesting views, because several paths dereference baseLine without a
 * null check.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.google.gson.Gson;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdLoader;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.lib.data.favorite.RespFavoriteList2;
import com.melsadex.join.homed.lib.data.history.HistoryItem;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.search.RespHotKeyword;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.lib.data.websocket.MsgPayRecharge;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoEventUpdatePortal;
import com.melsadex.join.homed.stb.product.ProductPackageMaganger;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.FileCacheManager;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramGridAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramGridArrayAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.sd.SlideShowHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.squareup.otto.Subscribe;

import ipanel.join.ad.widget.SwitchAnimations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One holder serves one line. itemMap keeps per-position state, so a recycled convertView is
 * rebound through the MediaItem created for that position instead of being built again.
 */
public class SpecialMediaHolder {
	static final String TAG = SpecialMediaHolder.class.getSimpleName();

	/**
	 * Cell views may implement this interface; releaseView calls releaseBitmap on a released view
	 * that does.
	 */
	public static interface ICellView {
		void bindData(Program data);

		void releaseBitmap();
	}

	/**
	 * Set when the first MediaItem registers mRechargeResultReceiver and cleared by releaseView,
	 * so the receiver is registered once per holder until it is released.
	 */
	boolean isReceiverRegistered = false;

	public final static int MAX_TYPE = 13;

	/**
	 * Returns the view for one special position. With no convertView it creates a view from
	 * item.itemType, records a MediaItem under the position and runs updateItem. With a
	 * convertView it looks up that position's MediaItem and rebinds data to the view held in its
	 * weak reference, which is the view returned. It returns null when a 1101 slot has no ad id,
	 * when the type is not handled, when no MediaItem exists for the position, or when the weak
	 * reference was cleared.
	 */
	public View getView(ProgramAdapter.AdapterHost host, int position, final ThemeManager.AbsPosition item, View convertView,
			View parent, ThemeManager.Theme theme, Program data) {
		if (convertView == null) {
			View v = null;
			Log.d(TAG,"getView itemType = "+item.itemType);
			switch (item.itemType) {
			// Types 1, 3, 7 and 8 share one grid builder; updateItem later fills it with a
			// different item list for each type.
			case 1: // history+favorite+search
			case 3: // history
			case 7: // custom_01
			case 8: // history+custom
				v = createHistoryFavoriteSearchMix(parent, theme);
				v.setTag(this);
				break;
			// Type 1101 falls through into the type 2 branch only when the template has an ad id
			// at adidIndex; without one the position gets no view and no MediaItem.
			case 1101: {
				// ad screen: no view without an ad id
				String adItemStr = host.getLineEntry().template.getAdid(item.adidIndex);
				if (TextUtils.isEmpty(adItemStr)) {
					return null;
				}
			}
			case 2: { // ad
				v = new HomedProgramView(parent.getContext());
				v.setFocusable(item.focusable);
				// The FocusConfig stored under tag_focus_type draws a rect frame zoomed by the
				// theme's poster zoom. The plain tag points back to this holder until updateAd
				// clears it.
				FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(theme.posterFocusZoom);
				v.setTag(R.id.tag_focus_type, fConfig);
				v.setTag(this);
				break;
			}
			case 4: // subject list
				WeightGridLayout grid = new WeightGridLayout(parent.getContext());
				v = grid;
				grid.setPopulateOptimization(true);
				grid.setClipChildren(false);
				grid.setBackgroundColor(theme.commonItemBgColor);
				grid.setDrawDividerOnParentEdge(false);
				// These are the default semi-transparent white dividers; a subLine may replace the
				// background and both dividers below.
				grid.setDivider(new ColorDrawable(0x90FFFFFF), new ColorDrawable(0x90FFFFFF));
				if (item.subLine != null) {
					if (item.subLine.backgroundColor != null) {
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// parse, so subLine colors must use a form it accepts, such as #RRGGBB.
						grid.setBackgroundColor(Color.parseColor(item.subLine.backgroundColor));
					}
					if (item.subLine.dividerColor != null) {
						int dividerColor = Color.parseColor(item.subLine.dividerColor);
						grid.setDivider(new ColorDrawable(dividerColor), new ColorDrawable(dividerColor));
					}
				}
				ThemeSelectorHelper.setupSelector(grid.getViewGroupSelector(), theme, true);
				v.setTag(this);

				break;
			case 5: // slide show
				SlideShowHolder sli = new SlideShowHolder(parent.getContext());
				v = sli;
				// The new helper is also stored in the holder field slideShowHelper, so the holder
				// points at the helper of the last slideshow it created. The MediaItem built below
				// copies that reference.
				sli.helper = slideShowHelper = new SlideShowHelper(sli);
				slideShowHelper.setIndicator(theme, ThemeManager.getButton("portal_slide_indicator"));
				// Reads baseLine.lineEntry.template, so baseLine must be assigned before a type 5
				// position is requested.
				slideShowHelper.configSlideShow(baseLine.lineEntry.template);
				slideShowHelper.baseLine = baseLine;
				slideShowHelper.slideshowIndex = slideshowListIndex;
				Log.d(TAG,"getView displayFocusIcon = "+item.displayFocusIcon+", type = "+baseLine.lineEntry.type+
				", focusable = "+item.focusable+", isFocusable = "+sli.isFocusable()
				+", displayIndicator = "+item.displayIndicator);
				sli.setFocusable(item.focusable);
				Log.d(TAG,"getView2 isFocusable = "+sli.isFocusable());
				slideShowHelper.displayFocusIcon = item.displayFocusIcon;
				slideShowHelper.displayIndicator = item.displayIndicator;
				break;
			case 6: // relate
				// The inflated layout must contain the hgrid, img and title views that
				// updateRelateSubjectList and showRelateSubjectList look up by id.
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_line_list_136,
						(ViewGroup) parent, false);
				WeightGridLayout sub_grid = (WeightGridLayout) v.findViewById(R.id.hgrid);
				sub_grid.setPopulateOptimization(true);
				sub_grid.setClipChildren(false);
				sub_grid.setBackgroundColor(theme.commonItemBgColor);
				sub_grid.setDrawDividerOnParentEdge(false);
				sub_grid.setDivider(new ColorDrawable(0x90FFFFFF), new ColorDrawable(0x90FFFFFF));
				v.setTag(this);
				break;
			case 9: // vip layout
				// The layout must hold the open, keep and keep-super panels and their buttons;
				// updateVipLayout finds them by id.
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_line_135, (ViewGroup) parent,
						false);
				v.setTag(this);
				break;
			case 10: // image
				Log.d(TAG,"getView bgKey = "+item.bgKey+"adidIndex = "+item.adidIndex);
				// In this branch adidIndex selects a background style, not an ad slot. Value 3
				// gives an ImageView, 1 gives a rounded rect from historyStyle, and 2 gives a
				// theme image named by bgKey. Any other value gives a gradient with custom corners
				// or a flat color.
				if (item.adidIndex == 3) {
					v = new ImageView(parent.getContext());
				}else {
					v = new View(parent.getContext());
				}
				if (item.adidIndex == 1) {
					v.setBackgroundDrawable(StaticResources.buildRoundRect(item.historyStyle,SysUtils.dp2px(theme.posterCornerRaiusDp)));
					break;
				}
				if (item.adidIndex == 2 && !TextUtils.isEmpty(item.bgKey)) {
					ThemeManager.ImageItem imgItem = theme.getImgFile(item.bgKey);
					if (imgItem != null) {
						// A theme image file is loaded asynchronously. Without one,
						// syncGetImgOrGradient supplies a drawable for the key right away.
						theme.loadImage(v,imgItem,ThemeManager.sImageFetcher);
					}else {
						v.setBackgroundDrawable(theme.syncGetImgOrGradient(item.bgKey));
					}
					break;
				}
				// cornerRadii must hold exactly 8 values, the length GradientDrawable uses for
				// four corner radius pairs. Any other length, or null, falls back to a flat
				// ColorDrawable.
				if (item.cornerRadii != null &&item.cornerRadii.length == 8) {
					Drawable gd = StaticResources.buildRoundRect(new int[] {item.historyStyle,item.historyStyle},GradientDrawable.Orientation.TOP_BOTTOM,item.cornerRadii);
					v.setBackgroundDrawable(gd);
				}else {
					v.setBackgroundDrawable(new ColorDrawable(item.historyStyle));
				}
				break;
			case 11:
				TextSlideshowLayout slideShowLayout = new TextSlideshowLayout(parent.getContext());
				v = slideShowLayout;
				// The text slideshow gets the line, host and position up front; updateItem later
				// hands it slideshowLists when that list holds more than one program.
				slideShowLayout.initCell(baseLine, host, item);
				break;
			case 12:
				// Left empty here; updateTextAd gives it the ad slot URL or stops it.
				v =  new TextAdView3(parent.getContext());
				break;
			case 13:
				// updateItem has no work for type 13, so this view gets everything it uses through
				// its constructor.
				v = new VideoLinkDataTextView(parent.getContext(),host,theme,imgFetcher,item);
				break;
			case 1000:
			case 1001:
			case 1003:
				// Types 1000, 1001 and 1003 share IconTextView; updateItem binds the program and
				// position to it.
				v = new IconTextView(parent.getContext(),host,theme,imgFetcher,item);
				break;
			case 1002:
				v = new UserInfoView(parent.getContext(),theme,imgFetcher,item);
				break;
			case 10000:
				// Builds a vertical text block in code: a title TextView with id 1, a one-pixel
				// divider, and a ViewFlipper with id 12 holding two TextViews with ids 13 and 14.
				// updateSubjectText and showSubjectText look these up by the same numeric ids, so
				// the ids must stay in step.
				LayoutBuilder layoutBuilder = new LayoutBuilder(parent.getContext(),LinearLayout.class);
				layoutBuilder.padding(10);
				layoutBuilder.addText(TextView.class)
					.color(theme.primaryTextColor)
					.size(theme.textDp24)
					.padding(5)
					.id(1)
					.layout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				LayoutBuilder vLayoutBuilder = layoutBuilder.add(View.class);
				vLayoutBuilder.bg(new ColorDrawable(theme.commonItemBgColor))
					.layout(ViewGroup.LayoutParams.MATCH_PARENT, 1);
				LayoutBuilder flipperBuilder = layoutBuilder.add(ViewFlipper.class)
					.id(12)
					.layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				flipperBuilder.addText(TextView.class)
					.color(theme.primaryTextColor)
					.size(theme.textDp20)
					.padding(5)
					.id(13)
					.layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					.margin(null,null,10,null);
				flipperBuilder.addText(TextView.class)
					.color(theme.primaryTextColor)
					.size(theme.textDp20)
					.padding(5)
					.id(14)
					.layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					.margin(null,null,10,null);
				LinearLayout subjectTxtLayout = (LinearLayout)layoutBuilder.getView();
				subjectTxtLayout.setOrientation(LinearLayout.VERTICAL);
				// The block itself takes focus and runs the click set in updateSubjectText.
				subjectTxtLayout.setFocusable(true);
				v = subjectTxtLayout;
				break;
			case 20001: //tab
				// updateItem has no case for the 2000x types. Its default branch binds them when
				// the view is a BaseSubjectContainer, and onLineActive forwards activation to such
				// views.
				v = new ViewPagerSubjectContainer(parent.getContext(), baseLine, item);
				break;
			case 20003: // subject
				v = new AbsSubjectContainer(parent.getContext(), baseLine, item);
				break;
			case 20004: // slideshow
			case 20005: // recommend
				v = new SlideshowSubjectContainer(parent.getContext(), baseLine, item);
				break;
			case 20006:
				v = new AbsSlideshowSubjectContainer(parent.getContext(), baseLine, item);
				AbsSlideshowSubjectContainer slideshowSubjectContainer = (AbsSlideshowSubjectContainer) v;
				// Only type 20006 reads the slideshow settings from the line template.
				slideshowSubjectContainer.configSlideShow(baseLine.lineEntry.template);
				break;
			default:
			}
			if (v != null) {
				// Each new view gets a MediaItem that copies the holder's current slideshowLists
				// and slideShowHelper references. put replaces any earlier item for the same
				// position.
				MediaItem mItem = new MediaItem(item, v, theme);
				mItem.program = data;
				mItem.host = host;
				mItem.position = position;
				mItem.slideshowLists = slideshowLists;
				mItem.slideShowHelper = slideShowHelper;
				updateItem(mItem);
				itemMap.put(position, mItem);
				convertView = v;
			}
		} else {
			// A recycled view is rebound through the item stored for this position. The view
			// returned is the one that item holds, not necessarily the convertView passed in.
			MediaItem mItem = itemMap.get(position);
			if (mItem == null)
				return null;
			mItem.program = data;
			convertView = mItem.viewRef.get();
			if (convertView != null) {
				updateItem(mItem);
			}
		}

		return convertView;
	}

	/**
	 * Runs the refresh for one item's itemType. getView, onLineActive and the MediaItem bus
	 * handlers call it. Most branches only re-notify an existing adapter unless requiresUpdate is
	 * set, in which case they fetch data again.
	 */
	private void updateItem(MediaItem mItem) {
		Log.d(TAG, "updateItem itemType : " + mItem.absPosition.itemType + (mItem.program != null ? " - " + mItem.program.name : ""));
		switch (mItem.absPosition.itemType) {
		case 1: // history+favorite+search
			updateHistoryFavoriteSearchMix(mItem);
			break;
		case 2: // ad
		case 1101:
			updateAd(mItem);
			break;
		case 3: // history
			updateHistoryMix(mItem);
			break;
		case 4: // subject
			updateSubjectList(mItem);
			break;
		case 5: // slideshow
			Log.d(TAG,"updateItem item.slideshowLists:" + (mItem.slideshowLists != null? mItem.slideshowLists.size():null)
			+" ,slideShowHelper:" + mItem.slideShowHelper+" ----"+baseLine.isActive());
			// A slideshow with one program or none is left as built. This branch never clears
			// requiresUpdate, so onLineActive(true) calls it again and starts the slideshow if the
			// line was not active yet.
			if (mItem.slideshowLists != null && mItem.slideshowLists.size() > 1 && mItem.slideShowHelper != null) {
				mItem.slideShowHelper.showItems(imgFetcher, hostSlideshow, mItem.slideshowLists);
				if (baseLine != null && baseLine.isActive()) {
					mItem.slideShowHelper.setActive(true);
				}
			}
			break;
		case 6: // relate
			updateRelateSubjectList(mItem);
			break;
		case 7: // custom 01
			updateSubjectList_Custom_01(mItem);
			break;
		case 8: // history+custom
			updateHistoryMix_Custom(mItem);
			break;
		case 9: // vip layout
			updateVipLayout(mItem, true);
			break;
		case 11:
			TextSlideshowLayout tsl = (TextSlideshowLayout) mItem.viewRef.get();
			// The text slideshow only starts with more than one program, as for type 5.
			if (tsl != null && mItem.slideshowLists != null && mItem.slideshowLists.size() > 1) {
				tsl.showItems(mItem.slideshowLists);
			}
			break;
		case 12:
			updateTextAd(mItem);
			break;
		case 13:
			break;
		case 1000:
		case 1001:
		case 1003:
			IconTextView itView = (IconTextView) mItem.viewRef.get();
			if (itView != null) {
				itView.bindData(mItem.program, mItem.position);
			}
			break;
		case 1002:
			UserInfoView uiv = (UserInfoView) mItem.viewRef.get();
			if (uiv != null) {
				uiv.bindData(mItem.program);
			}
			break;
		case 10000:
			// Only programs whose updatetype is 14 get the flipping subject text. mItem.program is
			// dereferenced here without a null check.
			if (mItem.program.updatetype == 14) {
				updateSubjectText(mItem);
			}
			break;
		default:
			View view = mItem.viewRef.get();
			if (view instanceof BaseSubjectContainer) {
				BaseSubjectContainer subjectContainer = (BaseSubjectContainer) view;
				subjectContainer.bindData(mItem.program, mItem.position, true);
			}
			break;
		}
	}

	private List<TextItem> HistoryItems;

	/**
	 * Fills the type 10000 block. It sets the title and, if the root has no background yet, loads
	 * the program poster as the background. Only when requiresUpdate is set does it attach a click
	 * that launches the program. It then shows the cached program_list or, for a type 21 subject,
	 * requests the first page of up to 15 programs asynchronously.
	 */
	private void updateSubjectText(final MediaItem mediaItem) {
		Log.d(TAG,"updateSubjectText "+baseLine.lineEntry.title);
		final View root = mediaItem.viewRef.get();
		if (root != null && mediaItem.program != null) {
			TextView title = (TextView) root.findViewById(1);
			title.setText(mediaItem.program.name);
			// Checking for an existing background keeps a rebind from loading the poster again.
			if (root.getBackground() == null) {
				String url = ItemHolder.getPosterUrl(mediaItem.program, 0, false, mediaItem.absPosition.imgKey);
				Log.d(TAG,"updateSubjectText bg url = "+url);
				if (!TextUtils.isEmpty(url)) {
					imgFetcher.loadImage(url, root);
				}
			}
		} else {
			return;
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}
		if (mediaItem.program != null && root != null) {
			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HomedDataManager.launch(v.getContext(), mediaItem.program);
				}
			});
			Log.d(TAG, "get subject list for " + mediaItem.program.name + ", type=" + mediaItem.program.type);
			// A list cached on the program skips the network request.
			if (mediaItem.program.program_list != null) {
				showSubjectText(root, mediaItem);
				return;
			}
			if (mediaItem.program.type == 21) { // subject
				ServiceHelper sHelper = ServiceHelper.createOneHelper();
				sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
				sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
				sHelper.setUseCache(true);
				sHelper.setHeaders(StbApp.sApp.getCacheHeader());
				RequestParams params = HomedDataManager.getRequestParams();
				params.put("subjectid", String.valueOf(mediaItem.program.id));
				params.put("pageidx", "1");
				params.put("pagenum", "15");
				sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class,
						new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
							@Override
							public void onResponse(boolean serviceOk, RespSubjectProgramList result) {
								// On failure the block keeps only its title and no flipping
								// starts.
								if (result == null || result.ret != 0 || result.list == null || result.list.size() <= 0) {
									Log.d(TAG, "failed to get subject list for " + mediaItem.program.name);
									return;
								}
								View grid = mediaItem.viewRef.get();
								if (grid == null) {
									return;
								}
								// Storing the list on the Program lets later rebinds take the
								// cached branch above.
								mediaItem.program.program_list = result.list;
								showSubjectText(grid, mediaItem);
							}
						});
			}
		}
	}

	/**
	 * flipIndex -1 marks a block that is not set up yet. The first call sets the flip animations,
	 * limits both flipper TextViews to two lines, writes the first program name into the visible
	 * one and sets flipIndex to 0. Later calls skip this and only schedule flipping while the line
	 * is active.
	 */
	private void showSubjectText(View root, final MediaItem mediaItem) {
		Log.d(TAG, "showSubjectText " + mediaItem.program.name + ", size = " + mediaItem.program.program_list.size());
		if (mediaItem.flipIndex == -1) {
			ViewFlipper flipper = (ViewFlipper) root.findViewById(12);
			flipper.setInAnimation(SwitchAnimations.getInAnimation(root.getContext(),
					SwitchAnimations.AnimationType.down_in_up_out));
			flipper.setOutAnimation(SwitchAnimations.getOutAnimation(root.getContext(),
					SwitchAnimations.AnimationType.down_in_up_out));
			TextView flipTxt = (TextView)flipper.findViewById(13);
			flipTxt.setLines(2);
			flipTxt = (TextView)flipper.findViewById(14);
			flipTxt.setLines(2);
			List<Program> list = mediaItem.program.program_list;
			if (list.size() > 0) {
				TextView tv = (TextView) flipper.getCurrentView();
				tv.setText(list.get(0).name);
			}
			mediaItem.flipIndex = 0;
		}
		if (baseLine.isActive()) {
			scheduleSubjectTextFlip(root, mediaItem);
		}
	}

	/**
	 * Every 5000 ms shows the next flipper child and writes the next program name into it, so two
	 * TextViews take turns showing the whole list. Fewer than two programs leaves nothing to flip.
	 * Clearing the item's handler first keeps one loop per item when this is called again from
	 * onLineActive.
	 */
	private void scheduleSubjectTextFlip(final View root, final MediaItem mediaItem) {
		if (mediaItem.program == null || mediaItem.program.program_list == null
				|| mediaItem.program.program_list.size() <= 1) {
			return;
		}
		final ViewFlipper flipper = (ViewFlipper) root.findViewById(12);
		if (mediaItem.uiHandler == null) {
			mediaItem.uiHandler = new Handler(Looper.getMainLooper());
		}
		mediaItem.uiHandler.removeCallbacksAndMessages(null);
		mediaItem.uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				flipper.showNext();
				mediaItem.flipIndex++;
				// Wraps at the end of the list; with 3 programs flipIndex runs 0, 1, 2, 0, 1 and
				// so on.
				if (mediaItem.flipIndex >= mediaItem.program.program_list.size()) {
					mediaItem.flipIndex = 0;
				}
				TextView tv = (TextView) flipper.getCurrentView();
				tv.setText(mediaItem.program.program_list.get(mediaItem.flipIndex).name);
				// The runnable reposts itself. onLineActive(false) and releaseView stop it by
				// clearing the item's handler.
				mediaItem.uiHandler.postDelayed(this, 5000);
			}
		}, 5000);
	}

	/**
	 * The VIP item last passed to updateVipLayout. The recharge receiver and the package-list bus
	 * event rebuild this item, and releaseView unregisters and clears it.
	 */
	public MediaItem currentMediaItem;
	/**
	 * Package id resolved by updateVipLayout. The button click handlers read it when clicked, so a
	 * later updateVipLayout call changes what buttons attached earlier act on.
	 */
	String packageId = null;

	/**
	 * Sets up the VIP block. It registers the item for package-list bus events, tags the buttons'
	 * focus styles, loads themed backgrounds and attaches focus reporting. It then resolves
	 * packageId from the parent label id and shows one of three panels (open, keep, keep-super)
	 * according to purchase state.
	 */
	private void updateVipLayout(final MediaItem mItem, boolean isClickKeepVipCollect) {
		// Assigned before the null check, so a null argument also clears currentMediaItem.
		currentMediaItem = mItem;
		if (mItem == null) {
			return;
		}
		// The registration lets onOttoPackageListUpdate reach this item when the product package
		// list changes.
		OttoUtils.getBus().register(currentMediaItem);
		LogHelper.i(TAG + " updateVipLayout "
				+ "sPortalVipEntryPackageId" + BusinessConfig.sPortalVipEntryPackageIdMap);
		final View openVipBgView = mItem.viewRef.get();
		final View open_vip_layout = openVipBgView.findViewById(R.id.open_vip_layout);
		final View keep_vip_layout = openVipBgView.findViewById(R.id.keep_vip_layout);
		final View keep_svip_layout = openVipBgView.findViewById(R.id.keep_svip_layout);
		final View btn_open_vip = openVipBgView.findViewById(R.id.btn_open_vip);
		final View btn_keep_vip = openVipBgView.findViewById(R.id.btn_keep_vip);
		final View btn_keep_svip = openVipBgView.findViewById(R.id.btn_keep_svip);

		FocusConfig fConfig = new FocusConfig("focus_btn_open_vip").zoom(0).noFocusFrame(false);
		btn_open_vip.setTag(R.id.tag_focus_type, fConfig);
		fConfig = new FocusConfig("focus_btn_keep_vip").zoom(0).noFocusFrame(false);
		btn_keep_vip.setTag(R.id.tag_focus_type, fConfig);
		// All three buttons use zoom 0 with a focus frame; only the super-VIP button's frame is
		// drawn on top.
		fConfig = new FocusConfig("focus_btn_keep_vip").zoom(0).noFocusFrame(false).onTop(true);
		btn_keep_svip.setTag(R.id.tag_focus_type, fConfig);
		LineEntry lineEntry = currentMediaItem.host.getLineEntry();
		LogHelper.i(TAG,
				"updateVipLayout " + (lineEntry == null ? "lineEntry is null" : "title = " + lineEntry.title + ", type = " + lineEntry.type));
		String img_open_vip_bg = null;
		String img_keep_vip_bg = null;
		String img_btn_open_vip_bg = null;
		String img_btn_keep_vip_bg = null;
		String img_keep_svip_bg = null;
		String img_btn_keep_svip_bg = null;
		if (lineEntry != null) {
			// Theme image keys are prefixed with the line type minus 100; a line of type 135 asks
			// for "35_open_vip_bg" with the plain "open_vip_bg" passed as well. With no lineEntry
			// the prefixed keys stay null.
			int realType = lineEntry.type - 100;
			img_open_vip_bg = realType + "_" + "open_vip_bg";
			img_keep_vip_bg = realType + "_" + "keep_vip_bg";
			img_keep_svip_bg = realType + "_" + "keep_svip_bg";
			img_btn_open_vip_bg = realType + "_" + "btn_open_vip_bg";
			img_btn_keep_vip_bg = realType + "_" + "btn_keep_vip_bg";
			img_btn_keep_svip_bg = realType + "_" + "btn_keep_svip_bg";
		}
		// Focus gain reports isLeave 0 and focus loss reports 1, which lets
		// collectSpecialMediaVipData pair the leave report with the time of the previous report.
		btn_open_vip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG,"onFocusChange: btn_open_vip hasFocus = "+hasFocus);
				collectSpecialMediaVipData(v.getContext(),"0",!hasFocus?1:0);
			}
		});
		btn_keep_vip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG,"onFocusChange: btn_keep_vip hasFocus = "+hasFocus);
				collectSpecialMediaVipData(v.getContext(),"0",!hasFocus?1:0);
			}
		});
		ThemeManager.ImageItem open_vip_bg = ThemeManager.mainTheme.getFirstImgFile(img_open_vip_bg, "open_vip_bg");
		if (open_vip_bg != null) {
			ThemeManager.mainTheme.loadImage(open_vip_layout, open_vip_bg,
					SharedImageFetcher.getSharedFetcher(open_vip_layout.getContext()));
		}
		ThemeManager.ImageItem keep_vip_bg = ThemeManager.mainTheme.getFirstImgFile(img_keep_vip_bg, "keep_vip_bg");
		if (keep_vip_bg != null) {
			ThemeManager.mainTheme.loadImage(keep_vip_layout, keep_vip_bg,
					SharedImageFetcher.getSharedFetcher(keep_vip_layout.getContext()));
		}
		ThemeManager.ImageItem keep_svip_bg = ThemeManager.mainTheme.getFirstImgFile(img_keep_svip_bg,"keep_svip_bg");
		if (keep_svip_bg != null) {
			ThemeManager.mainTheme.loadImage(keep_svip_layout, keep_svip_bg, SharedImageFetcher.getSharedFetcher(keep_svip_layout.getContext()));
		}
		ThemeManager.ImageItem btn_open_vip_bg = ThemeManager.mainTheme.getFirstImgFile(img_btn_open_vip_bg, "btn_open_vip_bg");
		if (btn_open_vip_bg != null) {
			ThemeManager.mainTheme.loadImage(btn_open_vip, btn_open_vip_bg,
					SharedImageFetcher.getSharedFetcher(btn_open_vip.getContext()));
		}
		ThemeManager.ImageItem btn_keep_vip_bg = ThemeManager.mainTheme.getFirstImgFile(img_btn_keep_vip_bg, "btn_keep_vip_bg");
		if (btn_keep_vip_bg != null) {
			ThemeManager.mainTheme.loadImage(btn_keep_vip, btn_keep_vip_bg,
					SharedImageFetcher.getSharedFetcher(btn_keep_vip.getContext()));
		}

		ThemeManager.ImageItem btn_keep_svip_bg = ThemeManager.mainTheme.getFirstImgFile(img_btn_keep_svip_bg, "btn_keep_svip_bg");
		if (btn_keep_svip_bg != null) {
			ThemeManager.mainTheme.loadImage(btn_keep_svip, btn_keep_svip_bg, SharedImageFetcher.getSharedFetcher(btn_keep_svip.getContext()));
		}
		
		LogHelper.i(TAG + " updateVipLayout open_vip_bg--:" + open_vip_bg + " ," + "keep_vip_bg:" + keep_vip_bg
				+ "," + "btn_open_vip_bg:" + btn_open_vip_bg + " ," + "btn_keep_vip_bg:" + btn_keep_vip_bg +" ," + "btn_keep_svip_bg = " + btn_keep_svip_bg +" ," + "keep_svip_bg = " + keep_svip_bg);  


		// Cleared first so an id resolved for an earlier item does not carry over when this line
		// has no mapping.
		packageId = null;

		// With no VIP package map only the open panel is shown and no click handlers are attached.
		if (BusinessConfig.sPortalVipEntryPackageIdMap == null) {
			open_vip_layout.setVisibility(View.VISIBLE);
			keep_vip_layout.setVisibility(View.GONE);
			keep_svip_layout.setVisibility(View.GONE);
			return;
		}
		// The map is keyed by the parent label id as text; label id 42 looks up key "42".
		if (baseLine.lineEntry != null && baseLine.lineEntry.parent != null) {
			long id = baseLine.lineEntry.parent.label.id;
			if (BusinessConfig.sPortalVipEntryPackageIdMap.keySet().size() > 0
					&& BusinessConfig.sPortalVipEntryPackageIdMap.keySet().contains(String.valueOf(id))) {
				packageId = BusinessConfig.sPortalVipEntryPackageIdMap.get(String.valueOf(id));
			}
		}
		LogHelper.i(TAG + " updateVipLayout " + "packageId:" + packageId);
		// Returns with panel visibility and any earlier click handlers left as they were.
		if (TextUtils.isEmpty(packageId)) {
			return;
		}

		// Each button first reports a click, then calls commonOp with code 103 and the package id.
		// Only when that call returns null is CommonActivity started for the package. The keep
		// button passes the flags true, false, false; the keep-super and open buttons pass false,
		// true, true.
		btn_keep_vip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				collectSpecialMediaVipData(v.getContext(),"1",0);
				Object ret = StbApp.sApp.mOpApp.commonOp(103, packageId, true, false, false);
				if (ret == null) {
					if (packageId != null) {
						CommonActivity.startActivity(baseLine.getContext(),
								139, "套餐订购", packageId, 1);
					}
				}
			}
		});
		btn_keep_svip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				collectSpecialMediaVipData(v.getContext(),"1",0);
				Object ret = StbApp.sApp.mOpApp.commonOp(103, packageId, false, true, true);
				if (ret == null) {
					if (packageId != null) {
						CommonActivity.startActivity(baseLine.getContext(),
								139, "套餐订购", packageId, 1);
					}
				}
			}
		});

		btn_open_vip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogHelper.i(TAG +" updateVipLayout onClick");
				collectSpecialMediaVipData(v.getContext(),"1",0);
				Object ret = StbApp.sApp.mOpApp.commonOp(103, packageId, false, true, true);
				if (ret == null) {
					if (packageId != null) {
						CommonActivity.startActivity(baseLine.getContext(),
								139, "套餐订购", packageId, 1);
					}
				}
			}
		});

		final ResponsePackageidList.ProductPackage productMealByPackageId = ProductPackageMaganger.getInstance()
				.getProductMealByPackageId(packageId);
		LogHelper.i(TAG + " updateVipLayout " + "productMealByPackageId:" + productMealByPackageId);

		if (productMealByPackageId != null) {
			// Visibility changes are posted to the view, so they run on its UI thread whatever
			// thread calls this method.
			openVipBgView.post(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "updateVipLayout productMealByPackageId.is_purchased " + productMealByPackageId.is_purchased);
					// A purchased super-VIP package takes priority over this package's own
					// purchase state.
					if(isOrderSvipPackage()){
						open_vip_layout.setVisibility(View.GONE);
						keep_vip_layout.setVisibility(View.GONE);
						btn_keep_vip.setVisibility(View.GONE);
						keep_svip_layout.setVisibility(View.VISIBLE);
						btn_keep_svip.setVisibility(View.VISIBLE);
					}else if(productMealByPackageId.is_purchased == 0){ //未购买包
						open_vip_layout.setVisibility(View.VISIBLE);
						keep_vip_layout.setVisibility(View.GONE);
						keep_svip_layout.setVisibility(View.GONE);
					}else{ //已购买包
						open_vip_layout.setVisibility(View.GONE);
						keep_svip_layout.setVisibility(View.GONE);
						btn_keep_svip.setVisibility(View.GONE);
						keep_vip_layout.setVisibility(View.VISIBLE);
						btn_keep_vip.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {

			openVipBgView.post(new Runnable() {

				@Override
				public void run() {
					open_vip_layout.setVisibility(View.VISIBLE);
					keep_vip_layout.setVisibility(View.GONE);
					keep_svip_layout.setVisibility(View.GONE);
				}
			});

		}

	}

	/**
	 * Scans the known product packages for one with getIsPurchased 1 and a fixed package code. It
	 * returns true on the first match and false when none matches or the list is empty.
	 */
	private boolean isOrderSvipPackage(){
		List<ResponsePackageidList.ProductPackage> productPackageList = ProductPackageMaganger.getInstance().getAllProductPackageList();
		for(int i=0; i<productPackageList.size(); i++){
			//第三方包 && 已经订购SVIP包
			if(productPackageList.get(i).getIsPurchased() == 1 && "XTV-SVIP-iQIYI".equals(productPackageList.get(i).package_code)){
				Log.d(TAG, "isOrderSvipPackage ordered SVIP package");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the current time in milliseconds plus a period taken from usable_duration; a null
	 * duration returns the current time unchanged. Unit 1 adds nothing, unit 2 adds whole days,
	 * unit 3 adds 30-day months, and unit 4 adds 360 days whatever the value.
	 */
	public long getValidTime(ResponsePackageidList.UsableDuration usable_duration) {
		long currentTime = System.currentTimeMillis();
		LogHelper.i(TAG + " getValidTime " + "usable_duration:" + usable_duration);

		if (usable_duration == null) {
			return currentTime;
		}

		LogHelper.i(TAG + " getValidTime:" + DateUtils.toY_M_D_H_S_01(currentTime) + " ," + "usable_duration.unit:"
				+ usable_duration.unit + ",usable_duration.value: " + usable_duration.value + ",currentTime:" + currentTime);

		// str is the decimal text of value when value is above 1; it feeds the Integer.valueOf
		// branches and the "3" comparison below.
		String str = usable_duration.value > 1 ? (String.valueOf(usable_duration.value)) : "";

		switch (usable_duration.unit) {
		case 1://小时
			currentTime += 0;
			break;
		case 2://天
			if (usable_duration.value <= BusinessConfig.sPayMaxDayAsHours) {
				// Seven days adds 7 × 86,400,000 = 604,800,000 ms. The 24L literal makes the
				// product long arithmetic.
				currentTime += usable_duration.value * 24L * 60 * 60 * 1000;
			} else {
				currentTime += Integer.valueOf(str) * 24L * 60 * 60 * 1000;
			}
			break;
		case 3: //月
			if (usable_duration.value == 1) {
				// One month adds 30 × 86,400,000 = 2,592,000,000 ms, which is beyond the int
				// range, hence the long literals.
				currentTime += 30L * 24 * 60 * 60 * 1000;
			} else if ("3".equals(str))
				currentTime += 3L * 30 * 24 * 60 * 60 * 1000;
			else {
				// Same 30-day rule as the "3" branch; a value of 6 adds 180 days.
				currentTime += Integer.valueOf(str) * 30L * 24 * 60 * 60 * 1000;
			}
			break;
		case 4: //年
			// 12 × 30 days = 31,104,000,000 ms.
			currentTime += 12L * 30 * 24 * 60 * 60 * 1000;
			break;
		default:
			break;
		}
		return currentTime;
	}

	/**
	 * Holds the holder weakly, so the registered receiver does not keep the holder and its views
	 * alive. On a qualifying recharge message it refreshes the product package list and rebuilds
	 * the current VIP item.
	 */
	static class WeakReceiver extends BroadcastReceiver {
		private WeakReference<SpecialMediaHolder> refHolder;

		public WeakReceiver(SpecialMediaHolder specialMediaHolder) {
			this.refHolder = new WeakReference<SpecialMediaHolder>(specialMediaHolder);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (refHolder == null) {
				return;
			}
			SpecialMediaHolder holder = refHolder.get();
			if (holder == null) {
				return;
			}
			// The extra carries a JSON MsgPayRecharge. Only message_type 10701 with result 1 and a
			// non-empty package_id triggers the refresh.
			String recharge1 = intent.getStringExtra("intent_params_recharge_result");
			Gson gson = new Gson();
			MsgPayRecharge recharge = gson.fromJson(recharge1, MsgPayRecharge.class);
			Log.d(TAG, "recharge recharge" + recharge.toString());
			if (recharge.message_type == 10701 && recharge.result == 1
					&& !TextUtils.isEmpty(recharge.package_id)) {

				ProductPackageMaganger.getInstance().getProductPackageList(null);
				holder.updateVipLayout(holder.currentMediaItem, false);
			}
		}
	}

	/**
	 * Registered by the first MediaItem constructed and unregistered in releaseView.
	 */
	BroadcastReceiver mRechargeResultReceiver = new WeakReceiver(this);

	/**
	 * Fills the type 7 grid with a title row and five program rows. It re-notifies an existing
	 * adapter and returns unless requiresUpdate is set; that flag is set here whenever the grid
	 * exists without an adapter. Otherwise a worker thread uses the cached program_list or, for a
	 * type 21 subject, fetches 15 subject programs and five user recommendations synchronously,
	 * then passes the chosen list to showSubjectCustoms.
	 */
	private void updateSubjectList_Custom_01(final MediaItem mediaItem) {
		WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
		Log.d(TAG, "updateSubjectList_Custom_01 " + baseLine.lineEntry.title + " ,grid :" + grid + ", requireUpdate = " + mediaItem.requiresUpdate);
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			Log.d(TAG, "grid adapter =" + adapter + ", childCount=" + grid.getChildCount());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				mediaItem.requiresUpdate = true;
			}
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}
		// A worker thread is used because callServiceSync blocks until both responses arrive.
		new Thread() {
			@Override
			public void run() {
				try {
					
					List<TextItem> items = null;
					if (mediaItem.program != null) {
						items = new ArrayList<TextItem>();
						if (mediaItem.program.program_list != null) {
							showSubjectCustoms(mediaItem, mediaItem.program.program_list, items);
							return;
						}
						ServiceHelper sHelper = ServiceHelper.createOneHelper();
						if (mediaItem.program.type == 21) {
							sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
							sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
							sHelper.setUseCache(true);
							sHelper.setHeaders(StbApp.sApp.getCacheHeader());
							RequestParams params = HomedDataManager.getRequestParams();
							params.put("subjectid", String.valueOf(mediaItem.program.id));
							params.put("pageidx", "1");
							params.put("pagenum", "15");
							RespSubjectProgramList rankList = sHelper.callServiceSync(StbApp.sApp, params,
									RespSubjectProgramList.class);
							List<Program> pList = null;
							sHelper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER);
							sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
							sHelper.setUseCache(true);
							sHelper.setHeaders(StbApp.sApp.getCacheHeader());
							params = HomedDataManager.getRequestParams();
							params.put("num", "5");
							RespRecommendList2 result = sHelper.callServiceSync(StbApp.sApp, params,
									RespRecommendList2.class);
							// fall back to the recommend list when the subject list is empty
							if (result != null && (rankList == null || rankList.list == null || rankList.list.size() == 0)) {
								pList = result.recommend_list;
								mediaItem.requiresUpdate = true;
								// Registering on the bus lets a later portal update or file-cache
								// event set requiresUpdate and run updateItem again, so subject
								// data is fetched once more.
								OttoUtils.registerOnUiThread(mediaItem);
								Log.d(TAG, "updateSubjectList_Custom_01 use recommend list size = " + (pList == null ? null : pList.size()));
							} else if (rankList != null) {
								pList = rankList.list;
							}
							if (pList != null && pList.size() != 0) {
								showSubjectCustoms(mediaItem, pList, items);
							} else {
								// With no programs from either source, the item waits on the bus
								// for a later retry.
								mediaItem.requiresUpdate = true;
								OttoUtils.registerOnUiThread(mediaItem);
								items.add(new TextItem("", null, StbApp.sApp.getResources().getDrawable(R.drawable.portal_choosed_bg_empty1))
										.x(1).y(4).focusable(false).isEmptyTxt(true));
							}
						} else {
							Log.d(TAG, "invalid subject " + mediaItem.program.name + ", type=" + mediaItem.program.type);
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "updateSubjectList_Custom_01 exception");
					// A failed fetch takes the same bus retry path.
					mediaItem.requiresUpdate = true;
					OttoUtils.registerOnUiThread(mediaItem);
					Log.w(TAG, e);
				}
			}
		}.start();
		// Cleared on the calling thread right after the worker starts, so a rebind during the
		// fetch does not start a second one unless the grid still lacks an adapter. The worker may
		// set the flag back to true.
		mediaItem.requiresUpdate = false;
	}

	/**
	 * Type 8 history grid. It copies the position's historyStyle into the holder and re-notifies
	 * the adapter only when the grid already shows more than one child. Otherwise a worker thread
	 * fetches the first four history entries and posts a 1×5 TextItemAdapter: a title row for type
	 * "1" plus four program slots, or one empty placeholder.
	 */
	private void updateHistoryMix_Custom(final MediaItem mediaItem) {
		WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
		Log.d(TAG, "updateHistoryMix " + baseLine.lineEntry.title + " ,grid :" + grid);
		// historyStyle is a holder-wide field that TextItem reads while building history text, so
		// the item updated last decides whether subtitles are dropped.
		historyStyle = mediaItem.absPosition.historyStyle;
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			Log.d(TAG, "grid adapter =" + adapter + ", childCount=" + grid.getChildCount());
			// More than one child means real rows. The single empty placeholder does not count, so
			// an empty history is fetched again on every rebind.
			if (adapter != null && grid.getChildCount() > 1) {
				adapter.notifyDataSetChanged();
			} else {
				mediaItem.requiresUpdate = true;
			}
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					ServiceHelper sHelper = ServiceHelper.createOneHelper();
					RespHistoryList rankList = null;
					sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
					sHelper.setRootUrl(HomedAPI.HISTORY_GET_LIST); // history
																	// list
					sHelper.setUseCache(true);
					sHelper.setHeaders(StbApp.sApp.getCacheHeader());

					RequestParams params = HomedDataManager.getRequestParams();
					params.put("pageidx", "1");
					params.put("pagenum", "4");
					// type stays "1" when no map exists. When the map exists but has no entry for
					// the line's type or title, the lookups return null and type becomes "2|4".
					String type = "1";
					if (BusinessConfig.sPortalHistoryListTypesMap != null) {
						type = BusinessConfig.sPortalHistoryListTypesMap.get(baseLine.lineEntry.type + "");
						if (type == null) {
							type = BusinessConfig.sPortalHistoryListTypesMap.get(baseLine.lineEntry.title);
						}
					}
					if (type == null) {
						type = "2|4";
					}
					params.put("type", type);						
					rankList = sHelper.callServiceSync(StbApp.sApp, params, RespHistoryList.class);

					List<TextItem> items = new ArrayList<TextItem>();
					int total = 4;
					// The condition reduces to: rankList is non-null with a non-empty list.
					if (rankList != null && (rankList == null || rankList.list != null)
							&& (rankList == null || rankList.list == null || rankList.list.size() != 0)) {
						if ("1".equals(type) && rankList != null && rankList.list.size() > 0) {
							Drawable drawable = mediaItem.theme.getPrimaryFocusDrawable(mediaItem.theme.posterCornerRaiusDp,
									"title_mode_133");
							Drawable focusDrawable = mediaItem.theme.getFocusDrawable("title_mode_133");
							if (focusDrawable != null) {
								drawable = focusDrawable;
							}
							// When isLoadedDrawable reports the focus drawable as not yet loaded,
							// the item registers on the bus; the file-cache completion then reruns
							// updateItem with the themed drawable.
							if (!ImageFetcher.isLoadedDrawable(focusDrawable)) {
								Log.d(TAG, "updateHistoryMix_Custom wait for theme complete");
								OttoUtils.registerOnUiThread(mediaItem);
							}
							items.add(new TextItem(StringConfig.sPortalLiveLooked, new Intent(), drawable).x(1).y(1).focusable(false).setTitleType(true));
						}

						// Four program slots, padded with blank items. Two history entries give
						// two program rows and two blanks; with the title row that fills the 5
						// rows of the adapter.
						for (int i = 0; i < total; i++) {
							if (rankList != null && rankList.list != null && i < rankList.list.size()) {
								Drawable drawable = mediaItem.theme.getPrimaryFocusDrawable(mediaItem.theme.posterCornerRaiusDp, "focus_mode_133");
								Drawable focusDrawable = mediaItem.theme.getFocusDrawable("focus_mode_133");
								if (focusDrawable != null) {
									drawable = focusDrawable;
								}
								items.add(new TextItem(rankList.list.get(i)).x(1).y(1).setFocusDrawable(drawable));
							} else {
								items.add(new TextItem().x(1).y(1));
							}
						}
					} else {
						items.add(new TextItem("", null, StbApp.sApp.getResources().getDrawable(R.drawable.portal_choosed_bg_empty1))
								.x(1).y(4).focusable(false).isEmptyTxt(true));
					}
					// The view is read again because the weak reference may have been cleared
					// during the fetch.
					WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
					Log.d(TAG, "updateHistoryMix items:" + items.size() + " ,grid :" + grid);
					final WeightGridLayout fGrid = grid;
					final List<TextItem> fitems = items;
					if (fGrid != null) {
						// Posted so the adapter is created or updated on the UI thread.
						fGrid.post(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "updateHistoryMix end grid");
								TextItemAdapter adapter = (TextItemAdapter) fGrid.getAdapter();
								if (adapter == null) {
									fGrid.setAdapter(new TextItemAdapter(1, 5, mediaItem, fitems));
								} else {
									adapter.setItems(fitems);
								}
							}
						});
					}
				} catch (Exception e) {
					Log.d(TAG, "updateHistoryMix exception");
					// Marking the item lets the next rebind retry the fetch.
					mediaItem.requiresUpdate = true;
					Log.w(TAG, e);
				}
			}
		}.start();
		mediaItem.requiresUpdate = false;
	}

	/**
	 * Builds the type 7 rows, possibly on the worker thread. A non-focusable title row is added
	 * when the list is non-empty, followed by five program slots padded with blanks, and the rows
	 * are posted to the grid through the item's main-looper handler. Six rows fill the 1×6
	 * adapter; an empty list yields five blank rows.
	 */
	private void showSubjectCustoms(final MediaItem mediaItem, List<Program> list, List<TextItem> items) {

		if (list != null && list.size() > 0) {
			Drawable drawable = mediaItem.theme.getPrimaryFocusDrawable(mediaItem.theme.posterCornerRaiusDp, "title_mode_131");
			Drawable focusDrawable = mediaItem.theme.getFocusDrawable("title_mode_131");
			if (focusDrawable != null) {
				drawable = focusDrawable;
			}
			if (!ImageFetcher.isLoadedDrawable(focusDrawable)) {
				Log.d(TAG, "showSubjectCustoms wait for theme complete");
				OttoUtils.registerOnUiThread(mediaItem);
			}
			items.add(new TextItem(StringConfig.sPortalHotRank, new Intent(), drawable).x(1).y(1).focusable(false));
			Log.d(TAG, "showSubjectCustoms: type = " + mediaItem.absPosition.itemType);

		}
		for (int i = 0; i < 5; i++) {
			// The theme focus drawable replaces the primary one when present, as in the title row.
			Drawable drawable = mediaItem.theme.getPrimaryFocusDrawable(mediaItem.theme.posterCornerRaiusDp, "focus_mode_131");
			Drawable focusDrawable = mediaItem.theme.getFocusDrawable("focus_mode_131");
			if (focusDrawable != null) {
				drawable = focusDrawable;
			}
			if (list != null && i < list.size()) {
				items.add(new TextItem(list.get(i)).x(1).y(1).setFocusDrawable(drawable));
			} else {
				items.add(new TextItem().x(1).y(1));
			}
		}
		WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
		final List<TextItem> fItems = items;
		final WeightGridLayout fGrid = grid;
		Log.d(TAG, "showSubjectCustoms items:" + items.size() + " ,grid :" + grid);
		if (fGrid != null) {
			// Created lazily on the main looper; the same handler carries the text flip, and
			// releaseView clears it.
			if (mediaItem.uiHandler == null) {
				mediaItem.uiHandler = new Handler(Looper.getMainLooper());
			}
			mediaItem.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "showSubjectCustoms end grid " + fGrid);
					TextItemAdapter adapter = (TextItemAdapter) fGrid.getAdapter();
					if (adapter == null) {
						fGrid.setAdapter(new TextItemAdapter(1, 6, mediaItem, fItems));
					} else {
						adapter.setItems(fItems);
					}
				}
			});
		}
	}

	/**
	 * Type 6 relate list. The grid is found inside the inflated view by R.id.hgrid, and
	 * showRelateSubjectList also sets the title and large image. The async response is not cached
	 * on the program, so each refresh that gets past the requiresUpdate check requests the list
	 * again.
	 */
	private void updateRelateSubjectList(final MediaItem mediaItem) {
		final View view = mediaItem.viewRef.get();
		WeightGridLayout grid = (WeightGridLayout) view.findViewById(R.id.hgrid);
		Log.d(TAG, "updateRelateSubjectList " + baseLine.lineEntry.title + " ,grid :" + grid);
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			Log.d(TAG, "updateRelateSubjectList grid adapter =" + adapter + ", childCount=" + grid.getChildCount());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				mediaItem.requiresUpdate = true;
			}
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}
		final WeightGridLayout fGrid = grid;

		if (mediaItem.program != null) {

			Log.d(TAG, "get subject list for " + mediaItem.program.name + ", type=" + mediaItem.program.type);
			if (mediaItem.program.program_list != null) {
				showRelateSubjectList(fGrid, view, mediaItem, mediaItem.program.program_list);
				return;
			}
			if (mediaItem.program.type == 21) { // subject
				ServiceHelper sHelper = ServiceHelper.createOneHelper();
				sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
				sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
				sHelper.setUseCache(true);
				sHelper.setHeaders(StbApp.sApp.getCacheHeader());
				RequestParams params = HomedDataManager.getRequestParams();
				params.put("subjectid", String.valueOf(mediaItem.program.id));
				params.put("pageidx", "1");
				params.put("pagenum", "15");
				sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class,
						new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
							@Override
							public void onResponse(boolean serviceOk, RespSubjectProgramList result) {
								if (result == null || result.ret != 0 || result.list == null || result.list.size() <= 0) {
									Log.d(TAG, "failed to get subject list for " + mediaItem.program.name);
									return;
								}
								// fGrid was captured when the request started; the callback checks
								// only that it is non-null.
								if (fGrid == null) {
									return;
								}
								showRelateSubjectList(fGrid, view, mediaItem, result.list);
							}
						});
			}
		}
	}

	/**
	 * Sets the subject title at 18 dip, shows the first program's poster in the large image, and
	 * fills the grid with a ProgramGridArrayAdapter. The adapter host reads sizes, spacing, mode
	 * and image key from the position's subLine. Focusing a grid item swaps the large image to
	 * that item's poster, and pressing down on the last item moves focus out of the line.
	 */
	private void showRelateSubjectList(final WeightGridLayout grid, View view, final MediaItem mediaItem,
			final List<Program> program_list) {
		final BgImgView img = (BgImgView) view.findViewById(R.id.img);
		TextView title = (TextView) view.findViewById(tvkit.item.R.id.title);
		if (mediaItem != null && mediaItem.program != null) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			title.setText(mediaItem.program.name);
			Log.d(TAG, "showRelateSubjectList item.program.name:" + mediaItem.program.name);
			if (program_list != null && program_list.size() > 0) {
				Program data = program_list.get(0);
				if (data != null && data.poster_list != null) {
					String url = data.poster_list.getUrl(
							true, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
					LogHelper.i(TAG + " data.name :" + data.name + " ," + "type:" + data.type + " ," + "url :" + url);
					if (!TextUtils.isEmpty(url)) {
						BaseImageFetchTask task = imgFetcher.getBaseTask(url);
						imgFetcher.loadDrawable(task, img);
					}
				}
			}
		}

		// An existing adapter only gets the new list; the host below is built once per grid.
		ProgramGridArrayAdapter adapter = (ProgramGridArrayAdapter) grid.getAdapter();
		if (adapter != null) {
			adapter.setItems(program_list);
		} else {
			adapter = new ProgramGridArrayAdapter(imgFetcher, new ProgramAdapter.SimpleAdapterHost() {
				@Override
				public int getItemLayoutId() {
					return R.layout.portal_item_program0;
				}

				@Override
				public int getGridXSize() {
					// Each dimension falls back when subLine or the field is null: 1 column, 3
					// rows, no horizontal gap, a vertical gap of 1.
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.xSize != null) {
						return mediaItem.absPosition.subLine.xSize;
					}
					return 1;
				}

				@Override
				public int getGridYSize() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.ySize != null) {
						return mediaItem.absPosition.subLine.ySize;
					}
					return 3;
				}

				@Override
				public int getGridXSpace() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.xSpace != null) {
						return mediaItem.absPosition.subLine.xSpace;
					}
					return 0;
				}

				@Override
				public int getGridYSpace() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.ySpace != null) {
						return mediaItem.absPosition.subLine.ySpace;
					}
					return 1;
				}

				@Override
				public void onItemInit(ItemHolder holder) {
					super.onItemInit(holder);
					FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(0).noFocusFrame(true);
					holder.rootView.setTag(R.id.tag_focus_type, fConfig);
					// Mode 1 with a 5 dp name padding and a name size of 18 dp in pixels, unless
					// subLine gives a mode.
					holder.homedProgramView.mode = 1;
					holder.homedProgramView.mNamePadding = SysUtils.dp2px(5);
					holder.homedProgramView.setNameSize(SysUtils.dp2px(18));
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.mode != null) {
						holder.homedProgramView.mode = mediaItem.absPosition.subLine.mode;
					}
				}

				@Override
				public String getImgKey(int position) {
					if (mediaItem.absPosition.subLine != null) {
						return mediaItem.absPosition.subLine.defaultImgKey;
					}
					return "";
				}

				@Override
				public ThemeManager.Theme getTheme() {
					return baseLine.getTheme();
				}

				@Override
				public String getSubjectPosition() {
					if(mediaItem != null && mediaItem.program !=null){
						Log.d(TAG,"getSubjectPosition = "+mediaItem.program.position);
						return mediaItem.program.position;
					}
					return super.getSubjectPosition();
				}

				// Last focused program, set in onFocusChange below; onUnhandledDirection uses it
				// to tell whether focus sits on the last item.
				Program data;

				@Override
				public boolean onUnhandledDirection(int direction) {
					switch (direction) {
					case View.FOCUS_DOWN:
						if (data != null) {
							// indexOf compares with equals, so the first matching entry decides.
							// With 3 programs, focus on index 2 leaves the line on DOWN.
							int index = program_list.indexOf(data);
							LogHelper.i(TAG + " onUnhandledDirection " + "index:" + index + " ,program_list :" + program_list.size());
							if (index == program_list.size() - 1) {
								if(baseLine != null){
									FocusFinder.getInstance().findNextFocus((ViewGroup) baseLine.getParent(),
											baseLine.getFocusedChild(), direction);
									// Returning true reports the DOWN key as handled by this line.
									return true;
								}
							}
						}
						break;
					default:
						break;
					}
					return super.onUnhandledDirection(direction);
				}

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					LogHelper.i(TAG + " onFocusChange " + "v:" + v + " ." + "hasFocus:" + hasFocus);
					// The tag must be the ItemHolder the grid adapter set on the item view.
					ItemHolder holder = (ItemHolder) v.getTag();
					if (hasFocus) {
						data = holder.data;
						if (data != null && data.poster_list != null) {
							String url = data.poster_list.getUrl(
									true, PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
							LogHelper.i(TAG + " data.name :" + data.name + " ," + "type:" + data.type + " ," + "url :" + url);
							if (!TextUtils.isEmpty(url)) {
								BaseImageFetchTask task = imgFetcher.getBaseTask(url);
								imgFetcher.loadDrawable(task, img);
							}
						}
					}
				}

			}, program_list);
			grid.setAdapter(adapter);
		}
	}

	/**
	 * Type 4 subject grid. It re-notifies an existing adapter. When requiresUpdate is set it shows
	 * the cached program_list or asynchronously fetches the first 15 programs of a type 21
	 * subject; other program types get no list.
	 */
	private void updateSubjectList(final MediaItem mediaItem) {
		final WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
		Log.d(TAG, "updateSubjectList " + baseLine.lineEntry.title + " ,grid :" + grid);
		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			Log.d(TAG, "updateSubjectList grid adapter =" + adapter + ", childCount=" + grid.getChildCount());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				mediaItem.requiresUpdate = true;
			}
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}

		if (mediaItem.program != null) {

			Log.d(TAG, "get subject list for " + mediaItem.program.name + ", type=" + mediaItem.program.type);
			if (mediaItem.program.program_list != null) {
				showSubjectList(grid, mediaItem, mediaItem.program.program_list);
				return;
			}
			if (mediaItem.program.type == 21) { // subject
				ServiceHelper sHelper = ServiceHelper.createOneHelper();
				sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
				sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
				sHelper.setUseCache(true);
				sHelper.setHeaders(StbApp.sApp.getCacheHeader());
				RequestParams params = HomedDataManager.getRequestParams();
				params.put("subjectid", String.valueOf(mediaItem.program.id));
				params.put("pageidx", "1");
				params.put("pagenum", "15");
				sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class,
						new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
							@Override
							public void onResponse(boolean serviceOk, RespSubjectProgramList result) {
								if (result == null || result.ret != 0 || result.list == null || result.list.size() <= 0) {
									Log.d(TAG, "failed to get subject list for " + mediaItem.program.name);
									return;
								}
								// The view is read again because the weak reference may have been
								// cleared while the request ran.
								WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
								if (grid == null) {
									return;
								}
								showSubjectList(grid, mediaItem, result.list);
							}
						});
			}
		}
	}

	/**
	 * Uses ProgramGridAdapter with defaults of 1 column by 4 rows and item mode 4 with a 10 dp
	 * name padding, unless subLine overrides them. An existing adapter only gets the new list.
	 */
	private void showSubjectList(final WeightGridLayout grid, final MediaItem mediaItem, List<Program> program_list) {
		ProgramGridAdapter adapter = (ProgramGridAdapter) grid.getAdapter();
		if (adapter != null) {
			adapter.setItems(program_list);
		} else {
			adapter = new ProgramGridAdapter(imgFetcher, new ProgramAdapter.SimpleAdapterHost() {
				@Override
				public int getItemLayoutId() {
					return R.layout.portal_item_program0;
				}

				@Override
				public int getGridXSize() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.xSize != null) {
						return mediaItem.absPosition.subLine.xSize;
					}
					return 1;
				}

				@Override
				public int getGridYSize() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.ySize != null) {
						return mediaItem.absPosition.subLine.ySize;
					}
					return 4;
				}

				@Override
				public int getGridXSpace() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.xSpace != null) {
						return mediaItem.absPosition.subLine.xSpace;
					}
					return 0;
				}

				@Override
				public int getGridYSpace() {
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.ySpace != null) {
						return mediaItem.absPosition.subLine.ySpace;
					}
					return 1;
				}

				@Override
				public void onItemInit(ItemHolder holder) {
					super.onItemInit(holder);
					holder.homedProgramView.mode = 4;
					holder.homedProgramView.mNamePadding = SysUtils.dp2px(10);
					if (mediaItem.absPosition.subLine != null && mediaItem.absPosition.subLine.mode != null) {
						holder.homedProgramView.mode = mediaItem.absPosition.subLine.mode;
					}
				}

				@Override
				public String getImgKey(int position) {
					if (mediaItem.absPosition.subLine != null) {
						return mediaItem.absPosition.subLine.defaultImgKey;
					}
					return "";
				}

				@Override
				public ThemeManager.Theme getTheme() {
					return baseLine.getTheme();
				}
			}, program_list);
			grid.setAdapter(adapter);
		}
	}

	/**
	 * Image loader shared by every cell of this holder; the owner assigns it.
	 */
	public ImageFetcher imgFetcher;
	/**
	 * Adapter host passed to the slideshow helper in updateItem.
	 */
	public ProgramAdapter.AdapterHost hostSlideshow;
	/**
	 * Copied into the helper's slideshowIndex when a type 5 view is created.
	 */
	public int slideshowListIndex;

	/**
	 * Programs for slideshow types 5 and 11. Each MediaItem copies this reference when its view is
	 * created, so assigning a new list later does not reach existing items.
	 */
	public List<Program> slideshowLists;
	SlideShowHelper slideShowHelper;
	/**
	 * The line this holder belongs to, read for its entry, theme, active state and whether images
	 * may be bound.
	 */
	public BaseLine baseLine;

	/**
	 * Time of the last report from collectSpecialMediaVipData, used as the start time of the next
	 * leave report; 0 until the first report.
	 */
	protected long lastLabelStartTime = 0;
	/**
	 * Type 3 history grid. A worker thread fetches up to four history entries of the configured
	 * type. Type "1" shows four slots; any other type shows three slots plus the sPortalAllHistory
	 * row, which opens the user center; an empty result shows one placeholder. The rows go into a
	 * 1×4 TextItemAdapter whose last edge padding value is 2 dp.
	 */
	private void updateHistoryMix(final MediaItem mediaItem) {
		WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
		Log.d(TAG, "updateHistoryMix " + baseLine.lineEntry.title + " ,grid :" + grid);

		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			Log.d(TAG, "grid adapter =" + adapter + ", childCount=" + grid.getChildCount());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				mediaItem.requiresUpdate = true;
			}
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					ServiceHelper sHelper = ServiceHelper.createOneHelper();
					RespHistoryList rankList = null;
					sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
					sHelper.setRootUrl(HomedAPI.HISTORY_GET_LIST); // history
																	// list
					RequestParams params = HomedDataManager.getRequestParams();
					params.put("pageidx", "1");
					params.put("pagenum", "4");
					// Unlike the type 8 path, a missing map here also yields "2|4".
					String type = null;
					if (BusinessConfig.sPortalHistoryListTypesMap != null) {
						type = BusinessConfig.sPortalHistoryListTypesMap.get(baseLine.lineEntry.type + "");
						if (type == null) {
							type = BusinessConfig.sPortalHistoryListTypesMap.get(baseLine.lineEntry.title);
						}
					}
					if (type == null) {
						type = "2|4";
					}
					params.put("type", type);
					rankList = sHelper.callServiceSync(StbApp.sApp, params, RespHistoryList.class);

					List<TextItem> items = new ArrayList<TextItem>();
					int total = 4;
					// Three slots leave room for the all-history row, so both cases fill 4 rows.
					if (!"1".equals(type)) {
						total = 3;
					}
					// -1 tells TextItemAdapter.getView to use the theme default size.
					int namesize =-1;
					int infosize = -1;
					if (mediaItem != null && mediaItem.absPosition !=null) {
						if (mediaItem.absPosition.nameSize != null && mediaItem.absPosition.nameSize>0) {
							namesize = mediaItem.absPosition.nameSize;
						}
						if (mediaItem.absPosition.subNameSize != null && mediaItem.absPosition.subNameSize>0) {
							infosize = mediaItem.absPosition.subNameSize;
						}
					}
					// One placeholder spanning all 4 rows of the 1×4 grid.
					if (rankList == null || (rankList != null && rankList.list == null)
							|| (rankList != null && rankList.list != null && rankList.list.size() == 0)) {
						items.add(new TextItem("", null, StbApp.sApp.getResources().getDrawable(R.drawable.portal_choosed_bg_empty1))
								.x(1).y(4).focusable(false).isEmptyTxt(true));
					} else {
						for (int i = 0; i < total; i++) {
							if (rankList != null && rankList.list != null && i < rankList.list.size()) {
								items.add(new TextItem(rankList.list.get(i)).x(1).y(1).setTileTextSize(namesize).setInfoTextSize(infosize));
							} else {
								items.add(new TextItem().x(1).y(1));
							}
						}
					}

					if (!"1".equals(type)) {

						Intent intent = EntryRouter.getUserCenter();
						intent.putExtra("extra_fragment", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						if (rankList != null && rankList.list != null && rankList.list.size() > 0) {
							int textSize = 0;
							if (baseLine != null && baseLine.lineEntry != null) {
								if (mediaItem != null && mediaItem.theme != null) {
									// Key "<lineType>_history_textSize"; a line of type 103 reads
									// "103_history_textSize". Without a positive value, textDp28
									// applies.
									Integer themeTextSize = mediaItem.theme.getTextSize(baseLine.lineEntry.type + "_history_textSize");
									Log.d(TAG,"grid textSize = "+themeTextSize);
									if (themeTextSize!=null && themeTextSize>0) {
										textSize = themeTextSize;
									}
								}
							}
							Log.d(TAG,"grid historyTextSize = "+textSize);
							// The row is transparent on lines whose lineConfig type is 102 and
							// uses the common item color otherwise.
							items.add(new TextItem(StringConfig.sPortalAllHistory, intent, new ColorDrawable(baseLine.lineEntry.lineConfig.type == 102? 0 : mediaItem.theme.commonItemBgColor)).setTileTextSize(textSize>0?textSize:mediaItem.theme.textDp28).x(1).y(1));
						}
					}

					WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
					Log.d(TAG, "updateHistoryMix items:" + items.size() + " ,grid :" + grid);
					final WeightGridLayout fGrid = grid;
					final List<TextItem> fItems = items;
					if (fGrid != null) {
						fGrid.post(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "updateHistoryMix end grid");
								TextItemAdapter adapter = (TextItemAdapter) fGrid.getAdapter();
								if (adapter == null) {
									fGrid.setAdapter(new TextItemAdapter(1, 4, mediaItem, fItems,new int[]{0,0,0,SysUtils.dp2px(2)}));
								} else {
									adapter.setItems(fItems);
								}
							}
						});
					}
				} catch (Exception e) {
					Log.d(TAG, "updateHistoryMix exception");
					mediaItem.requiresUpdate = true;
					Log.w(TAG, e);
				}
			}
		}.start();
		mediaItem.requiresUpdate = false;
	}

	/**
	 * Type 1 grid mixing two history entries, the first favorite and the first hot keyword. In the
	 * history_grid_only layout it builds two 1×2 history rows plus a 1×1 link for a 1×5 adapter.
	 * Otherwise it builds a 3×4 layout whose spans 2+2+2+2+1+2+1 fill all 12 cells: two history
	 * cells, a history label, favorite, favorite label, keyword and search label.
	 */
	private void updateHistoryFavoriteSearchMix(final MediaItem mediaItem) {
		Log.d(TAG, "updateHistoryFavoriteSearchMix " + baseLine.lineEntry.title);
		final WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
		historyStyle = mediaItem.absPosition.historyStyle;

		if (grid != null) {
			BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				mediaItem.requiresUpdate = true;
			}
		}
		if (!mediaItem.requiresUpdate) {
			return;
		}
		// The three calls run one after another on the same helper; each one sets its own root URL
		// and fresh params.
		new Thread() {
			@Override
			public void run() {
				try {
					ServiceHelper sHelper = ServiceHelper.createOneHelper();
					RespHistoryList historyList = null;
					RespFavoriteList2 favoriteList = null;
					RespHotKeyword hotKeyword = null;
					sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
					sHelper.setRootUrl(HomedAPI.HISTORY_GET_LIST); // history
																	// list
					RequestParams params = HomedDataManager.getRequestParams();
					params.put("pageidx", "1");
					// Two entries match the two history slots below.
					params.put("pagenum", "2");
					String type = null;
					if (BusinessConfig.sPortalHistoryListTypesMap != null) {
						type = BusinessConfig.sPortalHistoryListTypesMap.get(baseLine.lineEntry.type + "");
						if (type == null) {
							type = BusinessConfig.sPortalHistoryListTypesMap.get(baseLine.lineEntry.title);
						}
					}
					if (type == null) {
						type = "2|4";
					}
					params.put("type", type);

					historyList = sHelper.callServiceSync(StbApp.sApp, params, RespHistoryList.class);
					sHelper.setRootUrl(HomedAPI.FAVORITE_GET_LIST); // favorite list
					params = HomedDataManager.getRequestParams();
					params.put("pageidx", "1");
					params.put("pagenum", "1");
					params.put("type", "2|4");
					favoriteList = sHelper.callServiceSync(StbApp.sApp, params, RespFavoriteList2.class);
					sHelper.setRootUrl(HomedAPI.SEARCH_SEARCH_HOT_KEYWORD); // hot keyword
					params = HomedDataManager.getRequestParams();
					params.put("pageidx", "1");
					params.put("pagenum", "1");
					hotKeyword = sHelper.callServiceSync(StbApp.sApp, params, RespHotKeyword.class);

					List<TextItem> items = new ArrayList<TextItem>();
					if (BusinessConfig.getExtIntOption("history_grid_only", 0) ==1) {
						for (int i = 0; i < 2; i++) {
							if (historyList != null && historyList.list != null && i < historyList.list.size()) {
								items.add(new TextItem(historyList.list.get(i)).x(1).y(2));
							} else {
								// Only the first empty slot gets a fixed text; the second stays
								// blank.
								if (i == 0) {
									items.add(new TextItem("无历史记录数据", null, null).x(1).y(2));
								}else {
									items.add(new TextItem().x(1).y(2));
								}
							}
						}
						Intent intent = EntryRouter.getUserCenter();
						intent.putExtra("extra_fragment", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						CharSequence text = "\u5168\u90e8\u5386\u53f2";
						items.add(new TextItem(text, intent, null).x(1).y(1));
					} else {
						for (int i = 0; i < 2; i++) {
							if (historyList != null && historyList.list != null && i < historyList.list.size()) {
								items.add(new TextItem(historyList.list.get(i)).x(2).y(1));
							} else {
								items.add(new TextItem().x(2).y(1));
							}
						}
						Intent intent = EntryRouter.getUserCenter();
						intent.putExtra("extra_fragment", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						CharSequence text = StringConfig.textWithIconFont("<font face=\"iconfont\" sizef=\"1.8\">&#x4ebb;</font><br/>\u5386\u53f2");
						// historyStyle 1 swaps the icon-font label for plain text.
						if (historyStyle == 1) {
							text = "\u5386\u53f2";
						}
						items.add(new TextItem(text, intent, new ColorDrawable(mediaItem.theme.commonItemBgColor)).x(1).y(2));

						if (favoriteList != null && favoriteList.favorite_list != null && favoriteList.favorite_list.size() > 0) {
							items.add(new TextItem(favoriteList.favorite_list.get(0)).x(2).y(1));
						} else {
							items.add(new TextItem().x(2).y(1));
						}
						intent = EntryRouter.getUserCenter();
						intent.putExtra("extra_fragment", 2);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						items.add(new TextItem("\u6536\u85cf", intent, new ColorDrawable(mediaItem.theme.commonItemBgColor)).x(1)
								.y(1));
						if (hotKeyword != null && hotKeyword.list != null && hotKeyword.list.size() > 0) {
							items.add(new TextItem(hotKeyword.list.get(0)).x(2).y(1));
						} else {
							items.add(new TextItem().x(2).y(1));
						}
						intent = EntryRouter.getSearch();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						items.add(new TextItem(StringConfig.sPortalSearch, intent, new ColorDrawable(mediaItem.theme.commonItemBgColor)).x(1).y(1));
					}

					final List<TextItem> fItems = items;
					WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
					if (grid != null) {
						final WeightGridLayout fGrid = grid;
						fGrid.post(new Runnable() {
							@Override
							public void run() {
								final WeightGridLayout grid = (WeightGridLayout) mediaItem.viewRef.get();
								if (grid != null) {
									Log.d(TAG, "update history grid");
									TextItemAdapter adapter = (TextItemAdapter) grid.getAdapter();
									if (adapter == null) {
										// The same option is read again here and must still match
										// the value used to build the items, or the spans will not
										// fit the grid.
										if (BusinessConfig.getExtIntOption("history_grid_only", 0) ==1) {
											grid.setAdapter(new TextItemAdapter(1, 5, mediaItem, fItems));
										} else {
											grid.setAdapter(new TextItemAdapter(3, 4, mediaItem, fItems));
										}
									} else {
										adapter.setItems(fItems);
									}
								}
								// With this option, focus landing on the grid itself is passed to
								// the child at origin position 0.
								if (BusinessConfig.getExtIntOption("grid_focus_style", 0) == 1) {
									grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
										
										@Override
										public void onFocusChange(View v, boolean hasFocus) {
											View child0 = grid.getChildByOriginPosition(0);
											if (child0 != null) {
												child0.requestFocus();
											}
										}
									});
								}
							}
						});
					}
				} catch (Exception e) {
					// A failure leaves requiresUpdate false; onDetachedFromWindow marks type 1
					// items for refresh again.
					e.printStackTrace();
				}
			}

		}.start();

		mediaItem.requiresUpdate = false;
	}

	/**
	 * Grid for types 1, 3, 7 and 8: the first divider drawable is transparent, the second is
	 * semi-transparent white, and no dividers are drawn on the outer edge.
	 */
	private View createHistoryFavoriteSearchMix(View parent, ThemeManager.Theme theme) {
		WeightGridLayout grid = new WeightGridLayout(parent.getContext());
		grid.setPopulateOptimization(true);
		grid.setClipChildren(false);
		grid.setBackgroundColor(theme.commonItemBgColor);
		grid.setDrawDividerOnParentEdge(false);
		grid.setDivider(new ColorDrawable(0), new ColorDrawable(0x90FFFFFF));
		ThemeSelectorHelper.setupSelector(grid.getViewGroupSelector(), theme, true);
		LogHelper.i(TAG + " createHistoryFavoriteSearchMix "
				+ "grid.with :" + grid.getWidth() + " ," + "grid.height :" + grid.getHeight() + " ---" + parent.getLayoutParams());
		return grid;
	}

	/**
	 * One MediaItem per adapter position, filled by getView and walked by the lifecycle methods.
	 * Entries are never removed, so a position keeps its item for the life of the holder.
	 */
	private Map<Integer, MediaItem> itemMap = new HashMap<Integer, MediaItem>();

	/**
	 * Marks history (types 1 and 3) and slideshow (type 5) items for refresh so the next
	 * onLineActive(true) reloads them; nothing is released here.
	 */
	public void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow" + (baseLine != null && baseLine.lineEntry != null ? ", title = "
				+ baseLine.lineEntry.title + ", type = " + baseLine.lineEntry.type : ""));
		for (Map.Entry<Integer, MediaItem> entry : itemMap.entrySet()) {
			MediaItem mItem = entry.getValue();
			if (mItem.absPosition.itemType == 1
					|| mItem.absPosition.itemType == 3
					|| mItem.absPosition.itemType == 5) {
				mItem.requiresUpdate = true;
			}
		}

	}

	/**
	 * When active, it refreshes marked 1, 3 and 5 items, forwards activation to subject containers
	 * and restarts type 10000 text flips. When inactive, it forwards deactivation, stops text
	 * flips and stops slideshows; views and data stay in place.
	 */
	public void onLineActive(boolean active) {
		Log.d(TAG, "onLineActive active = " + active + (baseLine != null && baseLine.lineEntry != null ? ", title = "
				+ baseLine.lineEntry.title + ", type = " + baseLine.lineEntry.type : ""));
		if (active) {
			for (Map.Entry<Integer, MediaItem> entry : itemMap.entrySet()) {
				MediaItem mItem = entry.getValue();
				if ((mItem.absPosition.itemType == 1
						|| mItem.absPosition.itemType == 3
						|| mItem.absPosition.itemType == 5) && mItem.requiresUpdate) {
					Log.d(TAG, "onLineActive:" + active + " ,slideShowHelper:" + mItem.slideShowHelper+"----"+mItem.absPosition.itemType);
					updateItem(mItem);
				}
				View view = mItem.viewRef.get();
				if(view instanceof BaseSubjectContainer){
					BaseSubjectContainer subjectContainer = (BaseSubjectContainer)view;
					subjectContainer.onLineActive(true);
				}
				if (mItem.absPosition.itemType == 10000) {
					scheduleSubjectTextFlip(mItem.viewRef.get(), mItem);
				}
			}
		} else { // release the data
			for (Map.Entry<Integer, MediaItem> entry : itemMap.entrySet()) {
				MediaItem mItem = entry.getValue();
				Log.d(TAG, "onLineActive: viewRef view = "+mItem.viewRef.get());
				if(mItem.viewRef.get() instanceof BaseSubjectContainer){
					BaseSubjectContainer subjectContainer = (BaseSubjectContainer)mItem.viewRef.get();
					subjectContainer.onLineActive(false);
				}
				if (mItem.absPosition.itemType == 10000) {
					if (mItem.uiHandler != null) {
						mItem.uiHandler.removeCallbacksAndMessages(null);
					}
				}
				if (mItem.absPosition.itemType == 5 && mItem.slideShowHelper != null) {
					mItem.slideShowHelper.setActive(false);
				}
			}
		}
	}

	/**
	 * Frees resources for one released view. It also unregisters the recharge receiver and the VIP
	 * bus subscriber, releases slideshow bitmaps and clears every item's handler callbacks,
	 * whichever view is passed. The item owning convertView is marked for refresh and its
	 * resources are freed by view kind, in this order: program view, text ad, ICellView,
	 * ItemBinder, then the ItemHolder children of any ViewGroup; only the first matching kind is
	 * handled.
	 */
	public void releaseView(View convertView) {
		Log.d(TAG,"releaseView "+convertView);
		LocalBroadcastManager.getInstance(StbApp.sApp).unregisterReceiver(mRechargeResultReceiver);
		isReceiverRegistered = false;
		if (currentMediaItem != null) {
			OttoUtils.getBus().unregister(currentMediaItem);
			currentMediaItem = null;
		}
		if (slideShowHelper != null) {
			slideShowHelper.releaseBitmaps();
		}
		for (Map.Entry<Integer, MediaItem> entry : itemMap.entrySet()) {
			MediaItem mItem = entry.getValue();
			if (mItem.uiHandler != null) {
				mItem.uiHandler.removeCallbacksAndMessages(null);
			}
			if (mItem.viewRef.get() == convertView) {
				mItem.requiresUpdate = true;
				if (convertView instanceof HomedProgramView) {
					ItemHolder.releaseDrawableHost((IDrawableHost) convertView, null);
				} else if (convertView instanceof TextAdView3) {
					((TextAdView3) convertView).stopAd();
				} else if (convertView instanceof ICellView) {
					((ICellView) convertView).releaseBitmap();
				} else if (convertView instanceof ItemHolder.ItemBinder) {
					((ItemHolder.ItemBinder) convertView).releaseBitmaps();
				} else if (convertView instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) convertView;
					for (int i = 0; i < vg.getChildCount(); i++) {
						View sub = vg.getChildAt(i);
						if (sub.getTag() instanceof ItemHolder) {
							ItemHolder ih = (ItemHolder) sub.getTag();
							ih.releaseBitmap();
						}
					}
				}
				// The type 10000 block also frees the poster that updateSubjectText loaded as its
				// background.
				if(mItem.absPosition.itemType == 10000){
					ImageWorker.releaseViewBackground(convertView);
				}
			}
			// Every ad item's loader gets a null URI, not only the one owning convertView.
			if (mItem.data instanceof ImgAdLoader) {
				((ImgAdLoader) mItem.data).setAdUri(null);
			}

		}
	}

	/**
	 * Binds an ad slot (types 2 and 1101). The first call creates an ImgAdLoader with a
	 * MediaItemAdHost, lets commonOp with code 44 supply a custom data loader, and stores the
	 * loader in data. Later calls return early when the line may not bind images. An empty ad URL
	 * posts setAdData(null) to the view; otherwise the loader gets the URL.
	 */
	private void updateAd(final MediaItem mediaItem) {
		Log.d(TAG, "update Ad " + baseLine.lineEntry.title + ", bindImage=" + baseLine.shouldBindImage());

		HomedProgramView homedProgramView = (HomedProgramView) mediaItem.viewRef.get();
		if(homedProgramView != null){
			// Drops the holder reference getView put in the tag; showDefaultAd may later store an
			// ItemHolder there for type 1101.
			homedProgramView.setTag(null);
		}
		String id = baseLine.lineEntry.template.getAdid(mediaItem.absPosition.adidIndex);
		String adSlotUri = StbApp.sApp.mOpApp.getAdUrl(id, null);
		if (mediaItem.data == null) {
			MediaItemAdHost host = new MediaItemAdHost(mediaItem);
			ImgAdLoader loader = new ImgAdLoader(host);
			Object customeLoanderVal = StbApp.sApp.mOpApp.commonOp(44, loader);
			if (customeLoanderVal instanceof ImgAdLoader.ICustomAdDataLoader) {
				loader.customAdDataLoader = (ImgAdLoader.ICustomAdDataLoader) customeLoanderVal;
			}
			host.imgAdLoader = loader;
			mediaItem.data = loader;
		} else {
			if (!baseLine.shouldBindImage())
				return;
		}
		final ImgAdLoader imgAdLoader = (ImgAdLoader) mediaItem.data;
		if (TextUtils.isEmpty(adSlotUri)) {
			final HomedProgramView view = (HomedProgramView) mediaItem.viewRef.get();
			view.post(new Runnable() {

				@Override
				public void run() {
					imgAdLoader.setAdData(null);

				}
			});
		} else {
			imgAdLoader.setAdUri(adSlotUri);
		}
		// Ad items stay marked for update after each bind.
		mediaItem.requiresUpdate = true;
	}

	/**
	 * Type 12: turns on change detection, then starts the text ad from the slot URL for this
	 * position's ad id, or stops it when no URL is returned.
	 */
	private void updateTextAd(final MediaItem mediaItem) {
		final TextAdView3 tad = (TextAdView3)mediaItem.viewRef.get();
		if (tad == null) {
			return;
		}
		tad.detectDataChange = true;
		String adSlotUri = StbApp.sApp.mOpApp.getAdUrl(baseLine.lineEntry.template.getAdid(mediaItem.absPosition.adidIndex), null);
		Log.d(TAG,"updateTextAd adUrl = "+adSlotUri);
		if (!TextUtils.isEmpty(adSlotUri)) {
		tad.setAdUri(adSlotUri);
		}else {
			tad.stopAd();
		}
	}
	
	/**
	 * Reports one VIP entry interaction as a column action: operateType "1" for clicks, "0" for
	 * focus changes, and isLeave 1 on focus loss. Column and menu come from HomedDataManager;
	 * subject id and name come from the current line when the foreground activity is MainActivity.
	 * endTime is filled only for leave reports.
	 */
	private void collectSpecialMediaVipData(final Context ctx, final String operateType,int isLeave) {
		AppICHelper.Action action = AppICHelper.me.setColumAction(40,1,0L,0,"1",0,1,"0","0131");
		((AppICHelper.ColunmAction)action).drainageMode ="1";
		((AppICHelper.ColunmAction)action).columId = HomedDataManager.getColumnID(ctx);
		((AppICHelper.ColunmAction)action).columName = HomedDataManager.getColumnName(ctx);
		((AppICHelper.ColunmAction)action).menuID=HomedDataManager.getColumnID(ctx)+"";
		((AppICHelper.ColunmAction)action).menuName = HomedDataManager.getColumnName(ctx);
		String subjectId = null;
		String subjectName = null;
		if (StbApp.sApp.getCurrentActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) StbApp.sApp.getCurrentActivity();
			LineEntry currentLineEntry = mainActivity.getCurrentLineEntry();
			if (currentLineEntry != null && currentLineEntry.blockItem != null) {
				subjectId = currentLineEntry.blockItem.sub_id+"";
				subjectName = currentLineEntry.blockItem.sub_name;
			}
		}
		((AppICHelper.ColunmAction)action).elementPos="1-2";
		((AppICHelper.ColunmAction)action).subjectId = subjectId;
		((AppICHelper.ColunmAction)action).subjectName = subjectName;
		((AppICHelper.ColunmAction)action).operateType = operateType;
		((AppICHelper.ColunmAction)action).appid = "";
		((AppICHelper.ColunmAction)action).appName = "";
		Log.d(TAG, "label move lastLabelStartTime = "+lastLabelStartTime);
		// A leave report starts at the previous report's time; any other report starts now. Focus
		// gained at 10:00:00 records that start; losing focus at 10:00:08 reports start 10:00:00
		// and end 10:00:08. A click in between moves the start.
		long start = isLeave != 0 && lastLabelStartTime !=0? lastLabelStartTime:System.currentTimeMillis();
		((AppICHelper.ColunmAction)action).startTime = TimeHelper.getDetailTime(start);
		((AppICHelper.ColunmAction)action).endTime =isLeave ==1?TimeHelper.getDetailTime(System.currentTimeMillis()):"";
		((AppICHelper.ColunmAction)action).navigateName ="";
		((AppICHelper.ColunmAction)action).isLeave = isLeave;
		AppICHelper.me.trackColumAction(action);
		lastLabelStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Holder-wide copy of the position's historyStyle, written by the type 1 and type 8 updates.
	 * TextItem reads it during construction; value 1 removes history subtitles and makes the type
	 * 1 history label plain text.
	 */
	int historyStyle = 0;

	/**
	 * One cell for TextItemAdapter: main text, optional second line, span (xSize × ySize),
	 * background, focus drawable and a click target (intent, program or hot keyword). Setters
	 * return this for chaining. An item built with no arguments is a blank, non-focusable filler.
	 */
	class TextItem {

		public Program program;
		public RespHotKeyword.HotKeyword hotKeyword;
		public int xSize;
		public int ySize;
		public CharSequence text;
		public CharSequence text2;
		public Intent intent;
		public Drawable bg;
		public Drawable focusDrawable;
		public int titleTextSize = -1;
		public int infoTextSize = -1;
		public boolean focusable;
		public boolean isEmptyTxt = false;
		public boolean titleType = false;
		public String imgKey;
		public boolean bringToFront=false;

		/**
		 * For a history entry the second line depends on its type. VOD types 2 and 4 show the
		 * episode position when the series has more than one episode, or else the watched
		 * percentage. Channel type 1 shows the first program-info name.
		 */
		TextItem(Program program) {
			this.program = program;
			text = program.name;
			if (program instanceof HistoryItem) {
				HistoryItem hItem = (HistoryItem) program;
				if (hItem.type == 2 || hItem.type == 4) { // vod total, vod
					long duration = hItem.getDuration();
					if (hItem.series_total > 1) {
						text2 = ItemHolder.getSeriesDisplay("观看至", false,
								hItem.series_idx, hItem.series_total);
						// With history_line_style 1 the series name becomes the title; for
						// content_type 1102 the entry name becomes the second line.
						if(BusinessConfig.getExtIntOption("history_line_style", 0) == 1){
							text = hItem.series_name;
							if (hItem.content_type == 1102) {
								text2 = hItem.name;
							}
						}
					} else if (duration > 0) {
						// offtime 600 with duration 1800 gives ceil(60000 / 1800) = ceil(33.3) =
						// 34, shown as 34%.
						progress = (int) Math.ceil(((float) hItem.offtime * 100) / duration);
						text2 = "已观看" + progress + "%";
						if(BusinessConfig.getExtIntOption("history_line_style", 0) == 1){
							// This style shows offtime divided by 60 instead; 600 gives 10.
							text2 = "观看至第"+hItem.offtime/60+"分钟";
						}
					}
				} else if (hItem.type == 1) { // channel
					List<PFInfo> pList = hItem.pf_info;
					if (pList != null && pList.size() > 0) {
						text2 = pList.get(0).name;
					}
				}
				// historyStyle 1 drops the second line for every history entry.
				if (historyStyle == 1) {
					text2 = null;
				}
			}
			focusable = true;
		}

		TextItem(RespHotKeyword.HotKeyword hotKeyword) {
			this.hotKeyword = hotKeyword;
			this.text = hotKeyword.hot_keyword;
			focusable = true;
		}

		TextItem(CharSequence text, Intent intent, Drawable bg) {
			this.text = text;
			this.intent = intent;
			this.bg = bg;
			focusable = true;
		}

		TextItem() {

		}

		TextItem x(int x) {
			xSize = x;
			return this;
		}

		TextItem y(int y) {
			ySize = y;
			return this;
		}

		TextItem focusable(boolean focus) {
			focusable = focus;
			return this;
		}

		TextItem setFocusDrawable(Drawable drawable) {
			focusDrawable = drawable;
			return this;
		}

		TextItem isEmptyTxt(boolean isEmpty) {
			isEmptyTxt = isEmpty;
			return this;
		}

		TextItem setTitleType(boolean type) {
			titleType = type;
			return this;
		}

		TextItem setTileTextSize(int size) {
			titleTextSize = size;
			return this;
		}

		TextItem setInfoTextSize(int info) {
			infoTextSize = info;
			return this;
		}

		TextItem setImgFileKey(String key) {
			imgKey = key;
			return this;
		}
		
		/**
		 * Set only for single-part VOD history; it stays 0 otherwise, and getView hides the
		 * progress bar at 0.
		 */
		int progress;
	}

	/**
	 * WeightGridLayout adapter over TextItems. The grid is xSize × ySize cells with a vertical
	 * spacing of 1, each child spans its item's x and y sizes, and one inflated layout is styled
	 * per item. The adapter is also the click and focus listener of every child it creates.
	 */
	class TextItemAdapter extends WeightGridLayout.WeightGridAdapter implements View.OnClickListener,View.OnFocusChangeListener {
		List<TextItem> items;
		int xSize;
		int ySize;
		int xSpace = 0;
		int ySpace = 1;
		MediaItem mediaItem;

		public TextItemAdapter(int xSize, int ySize, MediaItem mediaItem, List<TextItem> items,int[] padding) {
			this.xSize = xSize;
			this.ySize = ySize;
			this.mediaItem = mediaItem;
			this.items = items;
			// A null padding keeps the inherited edgeItemPadding.
			if (padding != null) {
				edgeItemPadding = padding;
			}
		}
		
		public TextItemAdapter(int xSize, int ySize, MediaItem mediaItem, List<TextItem> items) {
			this(xSize,ySize,mediaItem,items,null);
		}

		/**
		 * Replaces the list and redraws; the update methods call it from runnables posted to the
		 * UI thread.
		 */
		public void setItems(List<TextItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getChildXSize(int position) {
			TextItem item = getItem(position);
			return item.xSize;
		}

		@Override
		public int getChildYSize(int position) {
			TextItem item = getItem(position);
			return item.ySize;
		}

		@Override
		public int getXSize() {
			return xSize;
		}

		@Override
		public int getYSize() {
			return ySize;
		}

		@Override
		public int getXSpace() {
			return xSpace;
		}

		@Override
		public int getYSpace() {
			return ySpace;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TextItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds one item. The TextItem goes into the view tag for onClick. The background is a
		 * state image fetched by imgKey or a state list of focus drawable over item background.
		 * Text sizes are then applied in order (item size or textDp24, type 7 override, type 8
		 * override, history_line_style override for type 1), so the later rule wins.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = createView(parent,position);
			}
			final TextItem item = getItem(position);
			// onClick casts this tag back to TextItem.
			convertView.setTag(item);
			final TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView info = (TextView) convertView.findViewById(tvkit.item.R.id.info);
			final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
			ThemeManager.Theme theme = getTheme();
			// Type 7 always, and type 8 under image focus, get a focus frame zoomed to half the
			// poster zoom.
			if((theme.isImageFocus() && mediaItem.absPosition.itemType == 8)||mediaItem.absPosition.itemType == 7){
				FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom((float) (theme.posterFocusZoom * 0.5)).noFocusFrame(getTheme().noFocusFrameForText);
				convertView.setTag(R.id.tag_focus_type,fConfig);
			}
			final View fConvertView = convertView;
			if (!TextUtils.isEmpty(item.imgKey)) {
				StateListImageFetchTask task = imgFetcher.getTask();
				imgFetcher.setExternalFileCache(ThemeManager.fileCacheManager);
				// The focused state gets the image from imgKey; the selected state gets none.
				task.addStateUrl(new int[] { android.R.attr.state_focused }, item.imgKey);
				task.addStateUrl(new int[] { android.R.attr.state_selected }, null);
				imgFetcher.loadImage(task, fConvertView);
			} else {
				// Missing drawables fall back to the theme's primary focus drawable and a
				// transparent background.
				fConvertView.setBackgroundDrawable(ResUtils.getDrawableList(
						item.focusDrawable == null ? theme.getPrimaryFocusDrawable(theme.posterCornerRaiusDp)
								: item.focusDrawable, item.bg == null ? new ColorDrawable(0) : item.bg));
			}

			if (theme.isImageFocus()) {
				name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				name.setMarqueeRepeatLimit(-1);
				name.setSingleLine();
			}
			name.setTypeface(theme.primaryTypeface);
			name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			// -1 is the marker for no item size.
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.titleTextSize != -1 ? item.titleTextSize : theme.textDp24);
			if(mediaItem.absPosition.itemType ==7){
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp19);
			}

			name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			name.setMarqueeRepeatLimit(-1);
			name.setSingleLine();

			info.setTypeface(theme.primaryTypeface);
			info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));

			info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.infoTextSize != -1 ? item.infoTextSize : theme.textDp18);
			if (mediaItem.absPosition.itemType == 8) {
				Log.d(TAG, "getView: itemType=8  ,titleType = " + item.titleType);
				if (item.titleType) {
					name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
				} else {
					name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
				}
				info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
			}
			Log.d(TAG, "getView: item.text = " + item.text);
			name.setText(item.text);
			LogHelper.i(TAG + " item.text2 :" + item.text2);

			if (item.text2 == null) {
				info.setVisibility(View.GONE);
			} else {
				info.setVisibility(View.VISIBLE);
				info.setText(item.text2);
				if (BusinessConfig.getExtIntOption("history_line_style", 0) == 1) {
					info.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					info.setSingleLine(true);
					info.setMarqueeRepeatLimit(-1);
				}
			}
			// Items with an intent are labels: centered, unpadded, and allowed to wrap. Program
			// rows are left-aligned with 20 dp and 10 dp side padding.
			if (item.intent != null) {
				fConvertView.setPadding(0, 0, 0, 0);
				name.setGravity(Gravity.CENTER_HORIZONTAL);
				name.setSingleLine(false);
			} else {
				name.setGravity(Gravity.NO_GRAVITY);
				fConvertView.setPadding(SysUtils.dp2px(20), 0, SysUtils.dp2px(10), 0);
			}
			// The history_line_style layout for type 1 puts a progress bar and left-aligned texts
			// in place, with sizes from the ext options.
			if (mediaItem.absPosition.itemType == 1 && BusinessConfig.getExtIntOption("history_line_style", 0) == 1) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(item.progress);
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessConfig.getExtIntOption("histroy_line_name_size", 18));
				info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BusinessConfig.getExtIntOption("histroy_line_info_size", 16));
				if (progressBar.getProgress() ==0) {
					progressBar.setVisibility(View.GONE);
				}
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
				lp.gravity = Gravity.LEFT;
				lp.setMargins(5, 0, 0, 0);
				progressBar.setLayoutParams(lp);

				
				LinearLayout.LayoutParams namelp = (LinearLayout.LayoutParams) name.getLayoutParams();
				namelp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				namelp.gravity = Gravity.LEFT;
				namelp.setMargins(5, 0, 0, 0);
				name.setLayoutParams(namelp);

				LinearLayout.LayoutParams infolp = (LinearLayout.LayoutParams) info.getLayoutParams();
				infolp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				infolp.gravity = Gravity.LEFT;
				infolp.setMargins(5, 0, 0, 0);
				info.setLayoutParams(infolp);

				name.setGravity(Gravity.LEFT);
				info.setGravity(Gravity.LEFT);

				fConvertView.setPadding(0, 0, 0, 0);
			}else {
				progressBar.setVisibility(View.GONE);
			}

			// Blank fillers and placeholders are not focusable.
			convertView.setFocusable(item.focusable);
			return convertView;
		}
		
		ThemeManager.Theme getTheme() {
			return mediaItem.theme;
		}
		
		/**
		 * Inflates the history item layout. Under image focus it applies the full poster zoom, and
		 * it attaches the adapter as click and focus listener.
		 */
		public View createView(ViewGroup parent, int pos) {
			View v;
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_list_item_choosed_history, parent,
					false);
			if(getTheme().isImageFocus()){
				FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom).noFocusFrame(getTheme().noFocusFrameForText);
				v.setTag(R.id.tag_focus_type,fConfig);
			}
			v.setOnClickListener(this);
			v.setOnFocusChangeListener(this);
			return v;
		}

		/**
		 * Priority is intent, then program, then hot keyword; blank items do nothing.
		 */
		@Override
		public void onClick(View v) {
			TextItem ti = (TextItem) v.getTag();
			if (ti.intent != null) {
				v.getContext().startActivity(ti.intent);
			} else if (ti.program != null) {
				HomedDataManager.launch(v.getContext(), ti.program);
			} else if (ti.hotKeyword != null) {
				Intent intent = EntryRouter.getSearch();
				intent.putExtra("keyword", ti.hotKeyword.hot_keyword);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
			}
		}

		@Override
		public boolean autoSetEdgeItemPadding() {
			return false;
		}

		/**
		 * Selecting the texts lets their marquee run while focused. Bringing the child and then
		 * the grid to the front draws the focused cell above its neighbours.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View grid = mediaItem.viewRef.get();
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView info = (TextView) v.findViewById(tvkit.item.R.id.info);
			name.setSelected(hasFocus);
			info.setSelected(hasFocus);
			if (hasFocus) {
				v.bringToFront();
				if (grid != null) {
					grid.bringToFront();
				}
			}
		}

	}

	/**
	 * Per-position state: layout position, theme, a weak reference to the view so the holder does
	 * not keep views alive, the bound program and host, and a requiresUpdate flag that gates
	 * refetches. It also carries per-type extras: handler and flip index, slideshow data, and the
	 * ad loader in data. It is the object registered on the Otto bus.
	 */
	private class MediaItem {
		public ThemeManager.AbsPosition absPosition;
		/**
		 * Starts true so the first bind fetches data.
		 */
		boolean requiresUpdate = true;
		WeakReference<View> viewRef;
		ThemeManager.Theme theme;
		public Program program;
		public ProgramAdapter.AdapterHost host;
		public int position;

		public MediaItem(ThemeManager.AbsPosition item, View view, ThemeManager.Theme theme) {
			super();
			this.absPosition = item;
			this.theme = theme;
			this.viewRef = new WeakReference<View>(view);
			// The first item constructed registers the holder's recharge receiver.
			if (!isReceiverRegistered) {
				LocalBroadcastManager.getInstance(StbApp.sApp).registerReceiver(mRechargeResultReceiver,
						new IntentFilter("com.melsadex.join.homed.stb.action.RECHARGE_RESULT"));
				isReceiverRegistered = true;
			}
		}

		public Handler uiHandler;
		public int flipIndex = -1;

		public List<Program> slideshowLists;
		public SlideShowHelper slideShowHelper;
		/**
		 * Holds the ImgAdLoader for ad items; releaseView clears its URI.
		 */
		Object data;

		@Subscribe
		public void onOttoPackageListUpdate(ProductPackageMaganger.OttoPackageListUpdate ottoPackageListUpdate) {
			Log.d(TAG, "onOttoPackageListUpdate: ");
			if (ottoPackageListUpdate.update) {
				updateVipLayout(currentMediaItem, false);
			}
		}

		@Subscribe
		public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete event) {
			Log.d(TAG, "onFileCacheComplete");
			OttoUtils.getBus().unregister(this);
			requiresUpdate = true;
			updateItem(this);
		}

		@Subscribe
		public void onEventUpdatePortal(OttoEventUpdatePortal e) {
			Log.d(TAG, "onEventUpdatePortal");
			OttoUtils.getBus().unregister(this);
			requiresUpdate = true;
			updateItem(this);
		}

	}

	/**
	 * Receives ImgAdLoader callbacks for one ad item and draws them into the item's
	 * HomedProgramView.
	 */
	class MediaItemAdHost implements ImgAdLoader.IImgHost {
		MediaItem mediaItem;

		public MediaItemAdHost(MediaItem mediaItem) {
			this.mediaItem = mediaItem;
		}

		ListAd currentAdItem;
		ImgAdLoader imgAdLoader;
		@Override
		public void showAdItem(ListAd item, boolean loadFromCache) {
			currentAdItem = item;
			final String imgUrl = item.getAdUrl();
			String clkUrl;
			clkUrl = item.getUrl();
			
			final HomedProgramView view = (HomedProgramView) mediaItem.viewRef.get();
			if (view == null || !baseLine.shouldBindImage()) {
				return;
			}
			
			Log.d(TAG, "showAdItem " + imgUrl + " ,clkUrl :" + clkUrl);
			view.mPosterTopOffset = 0;
			view.clkUrl = clkUrl;
			view.setNameHeight(0);
			view.setBackground(null);
			if (TextUtils.isEmpty(imgUrl)) {
				showDefaultAd(view);
			} else {
				BaseImageFetchTask task = imgFetcher.getBaseTask(imgUrl);
				task.setTaskCachePolicy(ImageFetchTask.CachePolicy.NO_CACHE);
				// A one-element array lets the anonymous listener set a flag that the delayed
				// runnable reads.
				final boolean[] loadComplete = {false};
				task.setListener(new ImageFetchListener() {

					@Override
					public void OnComplete(int arg0) {
						Log.d(TAG,"showAdItem OnComplete: status = "+arg0);
						if (arg0 == 0) {
							loadComplete[0] = true;
						}
					}
				});
				imgFetcher.loadDrawable(task, view);
				// report to the operator when the image has not loaded within 5 seconds
				view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (loadComplete[0] == false) {
							StbApp.sApp.mOpApp.commonOp(158, view);
						}
					}
				}, 5000);
			}
			if (!TextUtils.isEmpty(item.adsoltid)) {
				ICHelper.getInstance().trackAd(item.adsoltid, 2, item.adid, imgUrl,imgAdLoader.getAdUri());
			}
		}

		/**
		 * For a type 1101 slot with a program, falls back to the normal program poster bound
		 * through an ItemHolder. Otherwise, when images may be bound, it tries theme image
		 * ad_<type>_<adidIndex> (rawType when positive), then the line's ad image, then a bundled
		 * drawable. rawType 0, type 7 and adidIndex 2 give key ad_7_2.
		 */
		void showDefaultAd(HomedProgramView view) {
			Log.d(TAG, "showDefaultAd bindImage=" + baseLine.shouldBindImage());
			if (mediaItem.absPosition.itemType == 1101 && mediaItem.program != null) {
				ItemHolder holder = new ItemHolder(imgFetcher, mediaItem.host, view);
				view.setTag(holder);
				holder.setLineEntry(mediaItem.host.getLineEntry());
				holder.bindData(mediaItem.program, mediaItem.position);
			} else {
				if (view == null || !baseLine.shouldBindImage()) {
					return;
				}
				view.clkUrl = null;
				view.mPosterTopOffset = 0;
				view.setNameHeight(0);
				ThemeManager.Theme theme = baseLine.getTheme();
				{
					if (baseLine.shouldBindImage()) {
						int type = baseLine.lineEntry.rawType > 0 ? baseLine.lineEntry.rawType : baseLine.lineEntry.type;
						String bgKey = "ad_" + type + "_" + mediaItem.absPosition.adidIndex;
						ThemeManager.ImageItem bgItem = baseLine.getTheme().getImgFile(bgKey);
						Log.d(TAG, "showDefaultAd key=" + bgKey + ", item=" + bgItem);
						if (bgItem == null)
							bgItem = baseLine.getAdImageItem();
						if (bgItem != null) {
							theme.loadDrawable(view, bgItem, imgFetcher);
						} else {
							view.setDrawable(null, view.getResources().getDrawable(R.drawable.portal_pic2_2));
						}
					}
				}
			}
		}

		@Override
		public void onLoadingFailed() {
			showDefaultAd((HomedProgramView) mediaItem.viewRef.get());
		}

		@Override
		public void onImageDuration() {

		}

		@Override
		public void onLoopComplete(int arg0) {

		}

	}

}
