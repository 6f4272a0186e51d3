/*
 * Runs one portal row whose cells sit at configured absolute positions and which can host a video
 * player: an inline player cell, or a full-screen player bound to the window's shared video frame
 * when the panel's play id is "0". showItems maps the fetched programs onto the child positions
 * and hands the result to the inner MyAdapter, which builds the player, special and linked cells.
 * Focus changes feed the player through loadActiveProgram and bindLinkedCell, which record per
 * link id the program shown and its source view. A delayed message, restarted on key presses and
 * video start, either launches the playing program or hides the portal content.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.AbsAdapterLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.PortalSharedStates;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.AbsPosition;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.BaseSubjectContainer;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.IconTextView;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;
import com.melsadex.join.homed.stbportal.ui.RoundRelativeLayout;
import com.melsadex.join.homed.stbportal.ui.SpecialMediaHolder;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class VideoAbsLayoutLineFoucsHandle extends AbsLayoutLine {
	// Window-level views looked up from the activity decor view in setupFullScreen; they stay null
	// unless the panel's play id is "0" and the helper was not yet created.
	protected TextView shadow;
	protected BgImgView bgImgView;
	protected View topBg;
	protected View scrollMsg;
	protected View videoFrame;
	protected View contentRoot;
	// Inline player cell, inflated once by createMediaView and reused by later getView calls;
	// getView drops the reference when it is offered as a recycled view for another position or
	// while it is hidden.
	public View p1Live;
	// Overlay text views inside p1Live, assigned in initVideoView; they stay null for the
	// full-screen player, which is why updateChannelInfo checks channel before use.
	public TextView channel,time,event;
	// Created by prepareVideoPlayHelper over videoFrame for the full-screen case, or by
	// initVideoView over p1Live for the inline case; the full-screen helper is set to null when
	// the line becomes inactive.
	public LiveVideoPlayHelper videoPlayHelper;
	// Position of the cell that holds the player; copied onto the helper each time a program is
	// handed to it.
	public AbsPosition playerAbsPosition;
	// Program currently shown for each link id; bindLinkedCell writes it, and showItems places
	// these programs into data-linked cells instead of list data.
	public Map<String, Program> linkedCells = new HashMap<String, Program>();
	// View that last pushed data to each link id, held weakly; bindLinkedCell keeps exactly this
	// view in the selected state and clears the previous one.
	public Map<String, WeakReference<View>> linkedSourceViews = new HashMap<String, WeakReference<View>>();
	// Item of type 1000 whose program feeds the player or the poster media cell; getView sets it
	// to the first such item built, changeActiveView moves it.
	View activeView;
	// Position of the cell that received a multi-program slideshow in the last showItems pass, or
	// null; hostSlideshow reads its image key and poster layout values.
	AbsPosition slideshowMediaItem;
	// Formats event start and end times as 24-hour hours and minutes in updateChannelInfo.
	SimpleDateFormat FMT_HM = new SimpleDateFormat("HH:mm");
	// Installed on absAdapterLayout by init and consulted when focus search collects candidates in
	// this row. Returning false without adding views makes the row offer nothing when it has no
	// config, or has no linked cells and no valid media cell.
	AbsAdapterLayout.FocusableInf focusableInf = new AbsAdapterLayout.FocusableInf() {
		@Override
		public boolean addFocusables(ArrayList<View> views, int direction, int focusableMode) {
			if (lineConfig == null) {
				return false;
			}
			if (linkedCells.size() <= 0 && (lineConfig.mediaType <= 0 || lineConfig.mediaPosition < 0)) {
				return false;
			}

			// Size before adding, so later checks can tell whether any child actually contributed
			// a focusable.
			int focusableCount = views.size();
			int descendantFocusability = getDescendantFocusability();
			boolean block = descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS;
			if (!block) {
				int count = absAdapterLayout.getChildCount();
				// When focus enters the row from outside and a start index above 0 is set, that
				// child is tried first; if it adds any focusable the search ends there so entry
				// lands on it.
				if (!absAdapterLayout.hasFocus() && absAdapterLayout.forwardFocusStartIndex > 0
						&& absAdapterLayout.forwardFocusStartIndex < count) {
					View child = absAdapterLayout.getChildByOriginIndex(absAdapterLayout.forwardFocusStartIndex);
					if (child != null && child.getVisibility() == View.VISIBLE) {
						child.addFocusables(views, direction, focusableMode);
						if (focusableCount < views.size())
							return true;
					}
				}
				// Otherwise each visible child is offered in draw order, with some children
				// skipped by the rules below.
				for (int i = 0; i < count; i++) {
					View mView = absAdapterLayout.getChildAt(i);
					if (mView.getVisibility() == View.VISIBLE) {
						if (mView.getTag() instanceof ItemHolder) {
							ItemHolder holder = (ItemHolder) mView.getTag();
							// While there is no active item, this child is the active item, or the
							// active item holds focus, a linked cell is skipped when another
							// unfocused view is the recorded source for its link id, steering
							// focus to that source.
							if (activeView == null || activeView == mView || activeView.isFocused()) {
								if (holder.absPosition != null && holder.absPosition.cell != null && !TextUtils.isEmpty(holder.absPosition.cell.linkId)) {
									View linked = getLinkedCellSource(holder.absPosition.cell.linkId);
									if (linked != null && linked != mView && !linked.isFocused()) {

										continue;
									}
								}
							} else if (holder.absPosition != null && holder.absPosition.itemType == 1000
									&& holder.data != null && holder.data.type > 0 && holder.data.type != 3) {

								continue;
							}
						}

						mView.addFocusables(views, direction, focusableMode);
					}
				}


			}
			// True when descendants were allowed to go after the group and at least one focusable
			// was added, or whenever the layout is not focusable in touch mode.
			return (descendantFocusability == ViewGroup.FOCUS_AFTER_DESCENDANTS
					&& (focusableCount != views.size()))
					|| !isFocusableInTouchMode();
		}
	};
	// Set once the theme's full background image was applied to bgImgView, so
	// showDefaultVideoImage loads it only once per line.
	protected boolean videoDefaultBgLoaded;
	// Set by setupFullScreen; selects the window video frame path in onLineActive and lets
	// bindLinkedCell route the panel's own link id to the player.
	protected boolean isFullScreenPlayer;
	// Makes loadFullScreenData a no-op while onLineActive restores a shared playing program, until
	// the posted runnable that selects its view has run.
	protected boolean isResumingProgram;


	public VideoAbsLayoutLineFoucsHandle(Context context, int layoutId) {
		super(context, layoutId);
		isResumingProgram = false;

	}

	// Cancels the 500 ms fade started in onVideoPrepared before forcing full opacity; without the
	// cancel the running animation would keep lowering the alpha.
	private void showBgImg(){
		if (bgImgView != null){
			Log.d(TAG, "showBgImg");
			bgImgView.animate().cancel();
			bgImgView.setAlpha(1f);
			bgImgView.setVisibility(View.VISIBLE);
		}
	}
	// Collects linked-cell programs in origin order, which playNext uses as its play sequence.
	// Subject containers append their own entries; a plain item adds its data only when its link
	// id already has a recorded program.
	public List<Program> buildLinkList() {
		List<Program> list = new ArrayList<>();
		int count = absAdapterLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View mView = absAdapterLayout.getChildByOriginIndex(i);

			if (mView instanceof BaseSubjectContainer) {
				BaseSubjectContainer subject = (BaseSubjectContainer) mView;
				subject.addToLinkList(list);
			} else if (mView.getTag() instanceof ItemHolder) {
				ItemHolder holder = (ItemHolder) mView.getTag();
				if (holder.absPosition != null && holder.absPosition.cell != null && !TextUtils.isEmpty(holder.absPosition.cell.linkId)) {
					Program p = getLinkedCellData(holder.absPosition.cell.linkId);
					if (p != null) {
						list.add(holder.data);
					}
				}
			}

		}
		return list;
	}

	@Override
	public int isLivePosterLine() {
		return super.isLivePosterLine();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While video plays, any key press restarts the auto-fullscreen countdown. If that
		// countdown had hidden the content, the first press only restores it and is consumed.
		Log.d(TAG, "dispatchKeyEvent contentVisible=" + contentVisible + ", " + lineEntry.title);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (videoPlayHelper != null && videoPlayHelper.isPlaying()) {
				maybeSendFullscreenMsg();
			}
			if (!contentVisible) {
				togglePortalContent(true);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// After items are rebound under focus, the focus callback is replayed for the focused view so
	// the player or linked cell follows the new data.
	@Override
	protected void onAdapterItemsRefresh() {
		super.onAdapterItemsRefresh();
		if (absAdapterLayout.hasFocus()) {
			View v = absAdapterLayout.findFocus();
			Log.d(TAG, "onAdapterItemsRefresh refresh focus " + v);
			if (v != null) {
				onChildFocusChange(v, true);
			}


		}
	}

	// Only focus gains act. A type 1000 item moves the active mark only when its program is
	// playable, yet still calls loadActiveProgram, which walks back to a playable item; any other
	// cell with a link id pushes its data to the linked target without forcing.
	@Override
	public void onChildFocusChange(View v, boolean hasFocus) {
		Object tag = v.getTag();
		Log.d(TAG, "onChildFocusChange v=" + v + ", focus=" + hasFocus + ", tag=" + tag);
		if (hasFocus) {
			if (tag instanceof ItemHolder) {
				ItemHolder holder = (ItemHolder) tag;
				Log.d(TAG, "onChildFocusChange absPosition = " + holder.absPosition);
				if (holder.absPosition != null && holder.absPosition.itemType == 1000) {
					if (holder.data != null) {
						if (holder.data.type > 0 && holder.data.type != 3) {
							changeActiveView(v);
						}
						loadActiveProgram();
					}

				} else if (holder.absPosition != null && holder.absPosition.cell != null && !TextUtils.isEmpty(holder.absPosition.cell.linkId)) {
					bindLinkedCell(v, holder.absPosition.cell.linkId, holder.data, false);
				}
			}
		}
	}

	// Moves the selected state from the previous active item to v; v must not be null.
	public void changeActiveView(View v) {
		if (activeView != null) {
			activeView.setSelected(false);
		}
		activeView = v;
		activeView.setSelected(true);
	}

	// The focus filter is attached after the base class has set up absAdapterLayout.
	@Override
	protected void init() {
		super.init();
		absAdapterLayout.focusableInf = focusableInf;
	}

	// Sends the active item's program to the media target. With template play 3 the poster media
	// cell is rebound in place; otherwise the player helper receives it, after a walk back to the
	// nearest playable item.
	private void loadActiveProgram() {
		if (activeView == null) {
			return;
		}
		ItemHolder holder = (ItemHolder) activeView.getTag();
		if (holder == null) {
			return;
		}
		if (lineEntry.template == null) {
			return;
		}
		if (lineEntry.template.play != null && lineEntry.template.play.intValue() == 3) {
			if (mediaView != null) {
				ItemHolder mediaHolder = (ItemHolder) mediaView.getTag();
				if (mediaHolder != null) {
					Log.d(TAG, "loadActiveProgram " + holder.data.name+", mediaHolder position=" + mediaHolder.position);
					// Previous bitmap and program are cleared before binding the active program at
					// the media position, then the position's style is reapplied.
					mediaHolder.releaseBitmap();
					mediaHolder.homedProgramView.setProgram(null);
					mediaHolder.bindData(holder.data, lineConfig.mediaPosition);
					setStyle(mediaHolder, lineConfig.mediaPosition);
				}
			}
		} else if (videoPlayHelper != null) {
			Log.d(TAG, "loadActiveProgram position="+holder.position+", type="+holder.data.type);
			// walk back to the nearest playable item
			while (holder.position > 0 &&
					(holder.data.type <= 0 || holder.data.type == 3)) {
				// Each step inspects the item at origin index position-1; e.g. an active item at
				// position 3 with type 3 checks position 2, and if that one is playable it becomes
				// the active item. The walk stops at position 0, or aborts when the neighbour is
				// missing or not type 1000.
				View prev = absAdapterLayout.getChildByOriginIndex(holder.position - 1);
				if (prev != null && prev.getTag() instanceof ItemHolder) {
					holder = (ItemHolder) prev.getTag();
					if (holder.absPosition.itemType != 1000) {
						Log.d(TAG, "failed to get previous playable item, wrong itemType");
						return;
					}
					if (holder.data.type > 0 && holder.data.type != 3) {
						if (prev != activeView) {
							changeActiveView(prev);
						}
					}
				} else {
					Log.d(TAG, "failed to get previous playable item");
					return;
				}
			}
			// Position 0 can be reached while still unplayable, so the type is checked again after
			// the walk.
			if (holder.data.type <= 0 || holder.data.type == 3) {
				Log.d(TAG, "skip invalid media "+holder.data.type);
				return;
			}
			// Overlay texts are cleared only when the program changes, so calling again for the
			// same program keeps the current channel and event text.
			if (videoPlayHelper.rawProgram != holder.data) {
				channel.setText(null);
				event.setText(null);
				time.setText(null);

			}
			// Play type 1 is the value createMediaView uses for on-demand rows, while 0 carries
			// the live tag.
			videoPlayHelper.setVodProgram(1, holder.data);
			videoPlayHelper.playerAbsPosition = playerAbsPosition;
		}
	}

	@Override
	protected int getItemCount() {
		// A slideshow cell occupies one position but consumes several programs, so slideshow-1
		// slots are added to the base count; e.g. a base of 6 with slideshow 4 reports 9.
		if (lineEntry.template == null || lineEntry.template.slideshow <= 1) {
			return super.getItemCount();
		} else {
			return super.getItemCount()+ lineEntry.template.slideshow -1;
		}
	}

	@Override
	protected void showEmpty() {
		List<Program> emptyList = new ArrayList<>();
		emptyList.add(new SpecialAction("\u6682\u65e0\u6570\u636e", 0L, null));
		specialMediaHolder.imgFetcher = imgFetcher;
		specialMediaHolder.baseLine = this;
		specialMediaHolder.hostSlideshow = hostSlideshow;
		MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
		if (adapter == null) {
			absAdapterLayout.setAdapter(new MyAdapter(imgFetcher, getHost(), emptyList));
		} else {
			adapter.setItems(emptyList);
		}
	}

	// Builds the views for special item types in getView; showItems fills its slideshowLists when
	// a cell gets a multi-program slideshow.
	SpecialMediaHolder specialMediaHolder = new SpecialMediaHolder();
	// Adapter host for the programs inside a slideshow cell: one full-width page per program,
	// unfocusable posters with hidden info, layout from slideshowMediaItem when set.
	ProgramAdapter.AdapterHost hostSlideshow = new BaseLineAdapterHost() {

		@Override
		public String getImgKey(int position) {
			if (slideshowMediaItem != null && slideshowMediaItem.imgKey != null) {
				return slideshowMediaItem.imgKey;
			} else {
				// Default image key used when no slideshow cell position supplies one.
				return "754x206";
			}
		}

		@Override
		public float getPageWidth(int position) {
			return 1;
		}

		@Override
		public int getItemLayoutId() {
			return R.layout.portal_item_program0;
		}

		@Override
		public void onItemInit(ItemHolder holder) {
			super.onItemInit(holder);
			if (holder.homedProgramView != null) {
				// Slides do not take focus themselves, so focus stays on the containing cell.
				holder.homedProgramView.setFocusable(false);
				holder.homedProgramView.mHideInfo = true;
				if (slideshowMediaItem != null) {
					if (slideshowMediaItem.posterTopOffset != null) {
						holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(slideshowMediaItem.posterTopOffset);
					}
					if (slideshowMediaItem.nameHeight != null) {
						holder.homedProgramView.setNameHeight(slideshowMediaItem.nameHeight);
					}
				} else {
					// Without a slideshow position the name area is removed and the poster is
					// shifted up by 25 dp.
					holder.homedProgramView.setNameHeight(0);
					holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
				}
			}
		}

		@Override
		public void bindData(ItemHolder holder, int position) {
			super.bindData(holder, position);
			// Applies the template's medianame settings only when the template defines medianame.
			if (holder.homedProgramView != null && lineConfig != null && lineEntry.template != null && lineEntry.template.medianame != null) {
				holder.homedProgramView.setNameOnPoster(lineEntry.template.showName(holder.data, false), 0);
				holder.homedProgramView.setMedianame(lineEntry.template.medianame);
			}
		}
	};

	// Sole message id on uiHandler: the auto-fullscreen timeout.
	final int MSG_FULLSCREEN = 1;
	// Tracks whether the portal content root is shown; togglePortalContent resyncs it from the
	// root's alpha before acting.
	private boolean contentVisible = true;
	// Scroll message visibility saved before hiding and restored on show; -1 until setupFullScreen
	// reads it.
	private int scrollMsgState = -1;

	// Handles the auto-fullscreen timeout. full_screen 2 launches the playing program with its
	// detailpage cleared, or clicks the live player when play type is 0 and no program is set;
	// full_screen 1 only hides the portal content. The message is always reported as handled.
	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_FULLSCREEN) {
				Log.d(TAG, "on MSG_FULLSCREEN entry = " + lineEntry.parent.name + "/" + lineEntry.title);
				if (lineEntry.template.full_screen == 2) {
					if (videoPlayHelper.rawProgram != null) {
						videoPlayHelper.rawProgram.detailpage = 0;
						// A block-specific launch takes precedence; the generic launch runs only
						// when that returns false.
						if (!PortalConfig.specialBlockLaunch(getContext(), lineEntry.blockItem, videoPlayHelper.rawProgram)) {
							HomedDataManager.launch(getContext(), videoPlayHelper.rawProgram);

						}
					} else if (videoPlayHelper.playType == 0 && videoPlayHelper.p1 != null) {
						videoPlayHelper.p1.callOnClick();
					}
				} else if (lineEntry.template.full_screen == 1) {
					togglePortalContent(false);
				}
			}


			return true;

		}
	};
	// Main-looper handler built through WeakRefHandler, so timeouts run on the UI thread.
	private final Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(), callback);

	// View built for the media position when mediaType is positive; loadActiveProgram rebinds its
	// holder in poster mode.
	View mediaView;

	@Override
	protected void showItems(List<Program> list) {
		// Builds nlist with one entry per position: programs taken in list order, null where the
		// adapter fills the cell another way, and the recorded program for data-linked cells.
		if (lineConfig == null || lineConfig.childPositions == null) {
			return;
		}
		long start = SystemClock.elapsedRealtime();
		boolean loop = false;
		List<Program> nlist = new ArrayList<Program>();
		// Live when there is no template; otherwise it needs mediaType 0 or play set, and play
		// null or 1. E.g. mediaType 2 with play 1 is live, mediaType 2 with play null is not,
		// mediaType 0 with play null is.
		boolean isLiveProgram = (lineEntry.template == null || (lineConfig.mediaType == 0 || lineEntry.template.play != null) && (lineEntry.template.play == null || lineEntry.template.play.intValue() == 1));
		int targetListLength = lineConfig.childPositions.size();


		if (lineEntry.template != null && lineEntry.template.more != null && lineConfig.panel != null) {
			int more = lineEntry.template.more;
			int size = list.size();
			Log.d(TAG, "setupLoop " + lineEntry.parent.name + " - " + lineEntry.title + ", list size =" + size
					+ ", more=" + more + ", dataNum=" + lineConfig.panel.dataNum + ", maxDataNum=" + lineConfig.panel.maxDataNum
					+", childPositions size = "+targetListLength);
			// Loop mode starts when the list exceeds the panel's data count with more 4, or
			// reaches it with more 5; the target then covers the longer of list and positions,
			// e.g. 12 programs over 8 positions gives 12 slots.
			if ((more == 4 && size > lineConfig.panel.dataNum) ||
					(more == 5 && size >= lineConfig.panel.dataNum)) {
				int panelSize = lineConfig.childPositions.size();
				targetListLength = Math.max(list.size(), panelSize);
				loop = true;
			}
		}


		int dataPosition = 0;
		Log.d(TAG,"mediaPosition="+lineConfig.mediaPosition+", isLive="+isLiveProgram+" ,list:"+list.size());
		List<Program> mlist;
		// A more entry is inserted at morePosition only when that index lies inside the list; the
		// copy leaves the caller's list unchanged.
		if (lineConfig.morePosition < 0 || lineEntry.template == null || lineEntry.template.more == null || lineEntry.template.more <= 0) {
			mlist = list;
		} else {
			Log.d(TAG, "add more position " + lineConfig.morePosition + " for " + lineEntry.title);
			mlist = new ArrayList<>(list);
			if (lineConfig.morePosition < mlist.size()) {
				mlist.add(lineConfig.morePosition, PortalConfig.createMore(lineEntry));
			}
		}
		// Slideshow state from an earlier pass is reset so only a slideshow found now is kept.
		specialMediaHolder.slideshowLists = null;
		slideshowMediaItem = null;
		for (int j = 0; j < targetListLength; j++) {
			// The media slot gets null because the adapter puts the player or poster there; this
			// holds for live rows and for positive mediaType unless play is 3, where the poster
			// cell takes normal data.
			if (j == lineConfig.mediaPosition && (isLiveProgram || lineConfig.mediaType > 0 && (lineEntry.template == null || lineEntry.template.play == null || lineEntry.template.play.intValue() != 3))) {
				nlist.add(null);
			} else {
				Program p;
				// Slots past the configured positions exist only in loop mode; each takes the next
				// program, or nothing once the list runs out.
				if (j >= lineConfig.childPositions.size()) {
					if (dataPosition < mlist.size()) {
						Program d = mlist.get(dataPosition);
						dataPosition++;
						p = d;
						nlist.add(p);
					}

					continue;
				} else {
					AbsPosition absPosition = lineConfig.childPositions.get(j);
					if (absPosition.cell != null) {
						// Data-linked cells show whatever program their link currently holds,
						// possibly null, and consume no list data; type 4 cells get null.
						if (absPosition.cell.dataLink == 1 || absPosition.cell.type == 4) {
							p = absPosition.cell.dataLink == 1 ? getLinkedCellData(absPosition.cell.linkId) : null;
							if (absPosition.cell.dataLink == 1) {
								nlist.add(p);
							} else {
								nlist.add(null);
							}
							continue;
						} else	if (absPosition.cell.type == 3) {
							p = new Program();
							p.type = 21;
							p.program_list = mlist;
							p.name = lineEntry.blockItem.sub_name;
							p.id = lineEntry.blockItem.sub_id;

						}
					}
					// Item types 1 to 13 are special cells. Types 1 and 3 count as special only
					// with no template or a template whose history is set and non-zero; otherwise
					// they take the next program if one is left.
					if (absPosition.itemType != 0 && absPosition.itemType <= 13) {
						if (absPosition.itemType != 1 && absPosition.itemType != 3 || lineEntry.template == null || lineEntry.template.history != null && lineEntry.template.history != 0) {
							// An ad cell (type 2) with no ad id at its index is filled like a
							// normal data cell.
							if (absPosition.itemType == 2 && lineEntry.template != null && lineEntry.template.getAdid(absPosition.adidIndex) == null) {
								if (dataPosition < mlist.size()) {
									Program d = mlist.get(dataPosition);
									dataPosition++;
									nlist.add(d);
								} else {
									nlist.add(null);
								}
							} else {
								switch (absPosition.itemType) {
									case 4:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                        // These types consume one program each and get null once
                                        // the list runs out.
                                        if (dataPosition < mlist.size()) {
                                            Program d = mlist.get(dataPosition);
                                            dataPosition++;
                                            nlist.add(d);
                                        } else {
                                            nlist.add(null);
                                        }
                                        break;

                                    case 5:
                                    case 11:
                                        // Takes up to slideshow programs from the current index.
                                        // With two or more, the cell gets null, the sublist goes
                                        // to specialMediaHolder and the index jumps by the full
                                        // count; e.g. index 2, slideshow 3, 10 programs: programs
                                        // 2 to 4 feed the slideshow and data resumes at 5.
                                        if (lineEntry.template != null && lineEntry.template.slideshow > 1) {
                                            List<Program> subList = mlist.subList(Math.min(dataPosition, mlist.size()), Math.min(dataPosition + lineEntry.template.slideshow, mlist.size()));
                                            // One or no program available: the cell takes it as a
                                            // single item, or null.
                                            if (subList == null || subList.size() <= 1) {

                                                Program d = dataPosition < mlist.size() ? mlist.get(dataPosition) : null;
                                                dataPosition++;
                                                nlist.add(d);
                                            } else {
                                                nlist.add(null);
                                                dataPosition = dataPosition + lineEntry.template.slideshow;
                                                specialMediaHolder.slideshowLists = subList;
                                                slideshowMediaItem = absPosition;
                                            }
                                        } else {
                                            Program d = dataPosition < mlist.size() ? mlist.get(dataPosition) : null;
                                            dataPosition++;
                                            nlist.add(d);
                                        }
                                        break;
                                    // Other special types consume nothing and get null.
                                    default:
                                        nlist.add(null);
                                        break;
                                }
                            }

                        } else {
                            if (dataPosition < mlist.size()) {
                                Program d = mlist.get(dataPosition);
                                dataPosition++;
                                nlist.add(d);
                            }
                        }

					} else if (dataPosition < mlist.size()) {
						Program d = mlist.get(dataPosition);
						dataPosition++;
						nlist.add(d);
					} else if (absPosition.cell != null) {
						nlist.add(null);
					}
				}

			}
		}

		// The special holder needs these before the adapter builds any special view.
		specialMediaHolder.imgFetcher = imgFetcher;
		specialMediaHolder.baseLine = this;
		specialMediaHolder.hostSlideshow = hostSlideshow;
		int childPositionSize = Math.min(lineConfig.childPositions.size(), getItemCount());
		if (nlist.size() > targetListLength) {
			Log.d(TAG, "showItems trunk "+lineEntry.title+", from " + nlist.size() + " to " + targetListLength);
			nlist = nlist.subList(0, targetListLength);
		}
		// With no fixed more position and outside loop mode, PortalConfig places the more entry
		// based on the visible position count and target length.
		if (lineConfig.morePosition == -1 && !loop) {
			nlist = PortalConfig.setupMore(lineEntry, nlist, childPositionSize, targetListLength);
		}
		// Recorded on the entry as the list this row currently shows.
		lineEntry.nList = nlist;
		MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
		if (adapter == null) {
			// First display creates the adapter and resets the entry's paging; loop mode also sets
			// the cyclic scroll step, visible and focusable counts and direction.
			lineEntry.resetPageLoad();
			adapter = new MyAdapter(imgFetcher, getHost(), nlist);
			absAdapterLayout.setAdapter(adapter);
			if (loop) {
				adapter.scrollDelta = lineConfig.panel.cycleNum;
				adapter.displaySize = lineConfig.childPositions.size();
				adapter.focusableSize = lineConfig.getFocusableSize();
				adapter.scrollDirection = lineConfig.panel.cycleOrientation;
				// Positions of data-linked cells are recorded as fixed; their content comes from
				// linkedCells rather than from list order.
				adapter.fixedIndex.clear();
				for (int i = 0; i < lineConfig.childPositions.size(); i++) {
					AbsPosition absPosition = lineConfig.childPositions.get(i);
					if (absPosition.cell.dataLink == 1) {
						adapter.fixedIndex.add(i);
					}
				}
				Log.d(TAG, "setupLoop " + lineEntry.parent.name + " - " + lineEntry.title
						+ ", list size =" + nlist.size() + ", itemCount=" + lineConfig.childPositions.size());
				Log.d(TAG, "setupLoop params: scrollDelta =" + adapter.scrollDelta
						+ ", scrollDirection: " + adapter.scrollDirection + ", fixedIndex=" + adapter.fixedIndex);
			}
		} else {
			// When the entry's dataIndex is positive and the adapter already holds more items than
			// nlist, such as pages appended in bindLinkedCell, existing views are rebound instead
			// of replacing the list.
			if (lineEntry.dataIndex > 0 && adapter.getItems().size() > nlist.size()) {
				Log.d(TAG, "setupLoop fastRebind");
				absAdapterLayout.fastRebind();
			} else {
				adapter.setItems(nlist);
			}

		}
		if (lineConfig.mediaType > 0 && lineConfig.mediaPosition >= 0) {
			// Posted so loadActiveProgram runs after layout has created the children it reads.
			absAdapterLayout.post(new Runnable() {
				@Override
				public void run() {
					loadActiveProgram();
				}
			});

		}
		if (!linkedCells.isEmpty()) {
			// After layout, each linked cell whose current data equals the recorded program
			// re-pushes it to its target. Subject containers always force the push; plain items
			// force it only when their image has not loaded yet.
			absAdapterLayout.post(new Runnable() {
				@Override
				public void run() {
					int count = absAdapterLayout.getChildCount();
					for (int i = 0; i < count; i++) {
						View mView = absAdapterLayout.getChildAt(i);
						if (mView instanceof BaseSubjectContainer) {
							BaseSubjectContainer subject = (BaseSubjectContainer) mView;
							AbsPosition absPosition = subject.rootPosition;
							if (absPosition != null && absPosition.cell != null && !TextUtils.isEmpty(absPosition.cell.linkId)) {
								Program p = getLinkedCellData(absPosition.cell.linkId);
								if (p == subject.program) {
									bindLinkedCell(mView, absPosition.cell.linkId, p, true);
								}
							}
						} else if (mView.getTag() instanceof ItemHolder) {
							ItemHolder holder = (ItemHolder) mView.getTag();
							if (holder.absPosition != null && holder.absPosition.cell != null && !TextUtils.isEmpty(holder.absPosition.cell.linkId)) {
								Program p = getLinkedCellData(holder.absPosition.cell.linkId);
								if (p == holder.data) {
									bindLinkedCell(holder.rootView, holder.absPosition.cell.linkId, holder.data, !holder.imageLoaded());
								}
							}
						}
					}
				}
			});

		}
		Log.d(TAG, "showItems v=" + this + ", usedTime=" + (SystemClock.elapsedRealtime() - start) + " ,name:" + lineEntry.title + " ,nlist.size:" + nlist.size());
	}




	// Wraps ProgramAbsAdapter's view building with the player cell, special cell views, focus
	// decoration and linked-cell binding.
	class MyAdapter extends ProgramAbsAdapter {

		public MyAdapter(ImageFetcher imgFetcher, ProgramAdapter.AdapterHost host, List<Program> items) {
			super(imgFetcher, host, items);
		}



		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			if (lineConfig == null) {
				return super.getView(position, convertView, container);
			}
			AbsPosition absPosition = adapterHost.getChildAbsPosition(position);

			Program program = getItem(position);

			// The media position or a video cell gets the player view when mediaType is 0, or when
			// play is set and is not 3.
			if ((position == lineConfig.mediaPosition || lineConfig.isVideoCell(absPosition)) && (lineConfig.mediaType == 0 || (lineEntry.template.play != null && lineEntry.template.play.intValue() != 3))) {
				View mediaView = createMediaView(convertView, container, program, absPosition);
				if (mediaView != null) {
					if (absPosition.cell != null) {
						mediaView.setTag(R.id.tag_cell_id, absPosition.cell.id);
					}
					convertView = mediaView;
				}
				// A hidden p1Live is not reused as this cell, and the reference is dropped so
				// createMediaView inflates a new one next time.
				if (p1Live != null && convertView == p1Live && p1Live.getVisibility() == View.GONE) {
					convertView = null;
					p1Live = null;
				}

			} else if (p1Live != null && convertView == p1Live) {
				convertView = null;
				p1Live = null;
			}
			LayoutTemplate.ItemConfig cellConfig = null;

			if (absPosition != null && absPosition.cell != null &&  lineEntry.template != null) {
				cellConfig = lineEntry.template.getCellConfig(absPosition);
				// Plain cells become type 20004 when their cell config has a slideshow and revert
				// to 0 otherwise; the type is written into the shared position, so later passes
				// see it.
				if (absPosition.itemType == 0 || absPosition.itemType == 20004) {
					absPosition.itemType = cellConfig != null && cellConfig.slideshow > 0 ? 20004 : 0;
				}
			}

			// These cases need a special view: the listed fixed types, any typed cell without
			// data, timed slideshows, type 10000 programs with updatetype 14, the 1001 to 1999
			// range and type 1000 cells with mode at least 1000.
			if (absPosition != null && (absPosition.itemType == 4 || absPosition.itemType == 6 || absPosition.itemType == 7
					|| absPosition.itemType == 8 || absPosition.itemType == 9
					|| absPosition.itemType != 0 && program == null
					|| absPosition.itemType == 11 && lineEntry.template.slideshowtime > 0
					|| absPosition.itemType == 12
					|| absPosition.itemType == 10000 && program.updatetype == 14
					|| absPosition.itemType == 20003 || absPosition.itemType == 20001 || absPosition.itemType == 20004
					|| absPosition.itemType >= 1001 && absPosition.itemType < 2000
					|| absPosition.itemType == 1000 && absPosition.mode >= 1000)) {

				View mView = specialMediaHolder.getView(adapterHost, position, absPosition, convertView, container, getTheme(), program);
				if (mView != null) {
					convertView = mView;
					// Only views without a layout cell, other than icon-text and cell views, get
					// this generic focus and corner setup.
					if (absPosition.cell == null && convertView.isFocusable() && !(convertView instanceof IconTextView) && !(convertView instanceof SpecialMediaHolder.ICellView)) {
						convertView.setFocusable(itemFocusable); // itemFocusable false 时，让child不得焦点
						if (itemFocusable) {
							float cornerRadius = getTheme().posterCornerRaiusDp;
							if (absPosition.cornerRadius != null) {
								cornerRadius = absPosition.cornerRadius;
							}
							FocusConfig focusConfig = null;
							if (absPosition.focusKey != null) {
								focusConfig = new FocusConfig(absPosition.focusKey).zoom(adapterHost.getTheme().posterFocusZoom);
							} else {
								focusConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(adapterHost.getTheme().posterFocusZoom);
							}
							convertView.setTag(R.id.tag_focus_type, focusConfig);

                            FocusConfig finalFocusConfig = (FocusConfig) convertView.getTag(R.id.tag_focus_type);
                            if(finalFocusConfig != null) {
                                // Views wider than 500 use half the theme zoom; then the first of
                                // the '|'-separated image keys with a configured poster zoom
                                // factor overrides it, e.g. theme zoom 1.1 with factor 0.5 gives
                                // 0.55.
                                if(absPosition.width > 500){
                                    finalFocusConfig.zoom = getTheme().posterFocusZoom/2;
								}
								String imgKeysStr = adapterHost.getImgKey(position);
								if (imgKeysStr != null) {
									String imgKeys[] = imgKeysStr.split("\\|");
									if(BusinessConfig.sPosterZoomFactor != null){
										for (String imgKey : imgKeys) {
											Float zoomFactor = BusinessConfig.sPosterZoomFactor.get(imgKey);
											if (zoomFactor != null) {
												finalFocusConfig.zoom = adapterHost.getTheme().posterFocusZoom * zoomFactor;
												break;
											}
										}
									}
								}
                            }
							// Corner radius applies to rounded layouts and program views only; the
							// position's radius overrides the theme's.
							if (cornerRadius > 0) {
								if (convertView instanceof RoundRelativeLayout) {
									RoundRelativeLayout rlayout = (RoundRelativeLayout) convertView;
									rlayout.mCornerRadius = SysUtils.dp2px(cornerRadius);
								} else if (convertView instanceof HomedProgramView) {
									HomedProgramView pv = (HomedProgramView) convertView;
									pv.mCornerRadius = SysUtils.dp2px(cornerRadius);
								}
							}

						}
					}
				}

			}
			View finalConvertView = super.getView(position, convertView, container);

			// The media position's view is kept for poster rebinding; otherwise the first type
			// 1000 item built becomes the active item, selected only if the line is active.
			if (lineConfig.mediaPosition == position && lineConfig.mediaType > 0) {
				mediaView = finalConvertView;
			} else if (absPosition != null && absPosition.itemType == 1000) {
				if (finalConvertView instanceof HomedProgramView) {


					HomedProgramView pv = (HomedProgramView) finalConvertView;
					pv.setNameColor(ResUtils.getColorList(getTheme().posterTextFocusColor, getTheme().primaryTextHighlightColor, getTheme().primaryTextColor));
				}
				if (activeView == null) {
					activeView = finalConvertView;

					activeView.setSelected(isActive);
				}
			}



			if (cellConfig != null) {
				if (finalConvertView instanceof HomedProgramView) {

					HomedProgramView pv = (HomedProgramView) finalConvertView;
					// medianame -1 clears the view's medianame; other values are applied, and
					// shown on the poster when the position has no mode and a zero name height.
					if (cellConfig.medianame != -1) {
						pv.setMedianame(cellConfig.medianame);
						if (absPosition.mode == null  && absPosition.nameHeight != null && absPosition.nameHeight == 0 )
						{
							pv.setNameOnPoster(cellConfig.medianame > 0, 0);
						}
					} else {
						pv.medianame = null;
					}
				}
				// focus 1 makes the view focusable only when it has data, 0 makes it unfocusable,
				// -1 leaves the default.
				if (cellConfig.focus != -1) {
					finalConvertView.setFocusable(cellConfig.focus == 1 && program != null);
				}
				if (absPosition.cell != null) {
					absPosition.cell.redirect_url = cellConfig.redirect_url;
				}
				if (program == null) {
					Log.d(TAG, "HPV null data focusable=" + finalConvertView.isFocusable() + ", v=" + finalConvertView);
				}
			} else if (program == null && finalConvertView instanceof HomedProgramView) {
				finalConvertView.setFocusable(false);
				Log.d(TAG, "HPV null data focusable = " + finalConvertView.isFocusable() + ", position = " + position + ", " + absPosition);
			}
			// The cell id tag is what findLinkedView searches for. A linked cell pushes its
			// program when its link holds nothing yet, forced when its link already shows this
			// same program.
			if (absPosition != null && absPosition.cell != null) {
				finalConvertView.setTag(R.id.tag_cell_id, absPosition.cell.id);
				if (!TextUtils.isEmpty(absPosition.cell.linkId) && !(finalConvertView instanceof BaseSubjectContainer)) {
					Program p = getLinkedCellData(absPosition.cell.linkId);
					if (p == null || p == program) {
						bindLinkedCell(finalConvertView, absPosition.cell.linkId, program, p == program);
					}
				}
			}
			return finalConvertView;
		}
	}



	@Override
	public void releaseBitmaps() {
		super.releaseBitmaps();
		if (activeView != null) {
			activeView.setSelected(false);
		}
		activeView = null;
		mediaView = null;
		linkedCells.clear();
		linkedSourceViews.clear();
	}

	@Override
	public Program getLinkedCellData(String id) {
		return linkedCells.get(id);
	}

	// Null when no source was recorded or the referenced view has been collected.
	@Override
	public View getLinkedCellSource(String id) {
		WeakReference<View> vR = linkedSourceViews.get(id);
		return vR==null ? null : vR.get();
	}

	@Override
	public void bindLinkedCell(View source, String id, Program data, boolean force) {
		View linkedView = findLinkedView(this, id);
		boolean rootLinked = lineConfig.panel != null && TextUtils.equals(lineConfig.panel.id, id);
		Log.d(TAG, "linkedView = " + linkedView);
		if (linkedView == null) {
			Log.w(TAG, "failed to find linked cell for id " + id + ", entry=" + lineEntry.title);
		}
		Program lastData = getLinkedCellData(id);
		if (!force && lastData == data) {
			return;
		}
		View lastSource = getLinkedCellSource(id);
		Log.d(TAG, "bindLinkedCell " + lineEntry.title + " id=" + id
				+ ", data="+(data==null ? null:data.name)
				+", force=" + force + ", " + "bindImage=" + shouldBindImage());
		if (linkedView instanceof BaseSubjectContainer) {
			BaseSubjectContainer baseSubjectContainer = (BaseSubjectContainer) linkedView;
			baseSubjectContainer.bindData(data, -1, true);
		} else if (linkedView != null && linkedView.getTag() instanceof ItemHolder) {
			ItemHolder holder = (ItemHolder) linkedView.getTag();
			Log.d(TAG, "bindLinkedCell ItemHolder " + lineEntry.title + " id=" + id
					+ ", data="+(data==null ? null:data.name)
					+", force=" + force + ", " + "bindImage=" + shouldBindImage());
			Log.d(TAG, "holder position= "+holder.position
					+", holder imgKey="+holder.adapterHost.getImgKey(holder.position)
					+", program.id="+(data ==null ? 0 : data.id)
					+", bindImage=" +holder.adapterHost.bindImage()
					+", mode=" + holder.homedProgramView.mode);
			holder.bindData(data, holder.position);
		} else if (linkedView == p1Live || (rootLinked && this.isFullScreenPlayer)) {
			Log.d(TAG, "bindLinkedCell video play videoPlayHelper = " + videoPlayHelper);
			// Reload is skipped only when the player already plays this program and it was already
			// the linked program.
			if (isActive && videoPlayHelper != null && !(data == videoPlayHelper.rawProgram && data == lastData)) {
				loadFullScreenData(data);
			}

		}


		// The maps are updated after binding, so the comparisons above saw the previous program
		// and source.
		if (lastData != data) {
			linkedCells.put(id, data);
		}
		// Selection moves from the previous source view to the new one.
		if (source != lastSource) {
			linkedSourceViews.put(id, new WeakReference<>(source));
			if (lastSource != null) {
				lastSource.setSelected(false);
			}
			if (source != null) {
				source.setSelected(true);
			}
		}
		// With more 5, reaching within 10 items of the adapter list's end asks the entry for the
		// next page, appended to the adapter. E.g. with 30 items, index 20 triggers (20+10 is not
		// below 30) while index 19 does not.
		if (lineEntry != null && lineEntry.template != null && lineEntry.template.more != null && lineEntry.template.more == 5) {
			MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
			if (adapter == null || data == null) {
				return;
			}
			List<Program> list = adapter.getItems();
			int index = list.indexOf(data);
			Log.d(TAG, "bindLinkedCell " + data.name + ", index = " + index + ", size = " + list.size());
			if (index < 0 || index + 10 < list.size()) {
				return;
			}

			lineEntry.maybeLoadNextPage(new CallbackT<List<Program>>() {
				@Override
				public int onCallback(int what, List<Program> data) {
					if (data != null) {
						Log.d(TAG, "maybeLoadNextPage add " + data.size() + " items");
						adapter.addItems(data);
					}
					return 0;
				}
			});
		}
	}

	// Depth-first search from v, the line itself first, for the first view whose cell id tag
	// equals id; null if none.
	private View findLinkedView(View v, String id) {
		if (id.equals(v.getTag(R.id.tag_cell_id))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			int count = ((ViewGroup) v).getChildCount();
			for (int i = 0; i < count; i++) {
				View vv = findLinkedView(((ViewGroup) v).getChildAt(i), id);
				if (vv != null) {
					return vv;
				}
			}
		}
		return null;
	}



	@Override
	public void setLineEntry(LineEntry lineEntry) {
		// Full-screen setup depends on the config the base class installs with the entry, so it
		// runs afterwards.
		super.setLineEntry(lineEntry);
		setupFullScreen();
	}

	// With panel play id "0" and no helper yet, takes the activity window's video frame,
	// background, shadow, scroll message, content root and top background, and prepares the player
	// when active. The context must be an Activity whose window holds these views.
	private void setupFullScreen() {
		Log.d(TAG, "setupFullScreen isFullScreenPlayer = " + isFullScreenPlayer+", videoPlayHelper = "+videoPlayHelper);
		if (lineConfig != null && lineConfig.panel != null && "0".equals(lineConfig.panel.playId) && videoPlayHelper == null) {
			isFullScreenPlayer = true;
			View decorView = ((Activity) getContext()).getWindow().getDecorView();
			videoFrame = decorView.findViewById(R.id.video_frame);
			bgImgView = decorView.findViewById(R.id.bg_img);
			shadow = decorView.findViewById(R.id.shadow);
			scrollMsg = decorView.findViewById(R.id.scroll_msg);

			scrollMsgState = scrollMsg.getVisibility();

			// The shadow gets the theme image when one is defined, else the theme gradient, and
			// only when it has no background yet.
			if (shadow.getBackground() == null) {
				ThemeManager.ImageItem imgItem = getTheme().getImgFile("portal_video_shadow");
				if (imgItem != null) {
					getTheme().loadImage(shadow, imgItem, imgFetcher);
				} else {
					shadow.setBackgroundDrawable(getTheme().getGradientDrawable("portal_video_shadow"));
				}

			}

			contentRoot = decorView.findViewById(R.id.root);
			topBg = decorView.findViewById(R.id.top_bg);

			Log.d(TAG, "videoFrame=" + videoFrame +", isActive = "+isActive);
			if (isActive) {
				prepareVideoPlayHelper();
			}

		}
		// Template play_content is shown as bottom-centred text on the shadow, 32 dp above its
		// bottom edge.
		if (shadow != null && lineEntry.template != null && lineEntry.template.play_content != null)
		{
			shadow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			ThemeWidgetBuilder.setDefaultTextStyle(this.getTheme(), shadow, this.getTheme().textDp22);
			shadow.setPadding(0,0,0, SysUtils.dp2px(32));
            StringConfig.setHtmlText(shadow, lineEntry.template.play_content);
		}
	}
	// Hides or shows the portal content through alpha. The real alpha is read first so a change
	// made elsewhere is respected; the scroll message visibility is saved on hide and restored on
	// show, and the shadow follows the root's alpha.
	private void togglePortalContent(boolean visible) {
		if (contentRoot != null) {
			contentVisible = contentRoot.getAlpha() != 0;
		}
		if (visible == contentVisible) {
			return;
		}
		Log.d(TAG, "togglePortalContent show =" + visible + ", " + lineEntry.title + ", contentRoot=" + contentRoot);
		if (contentRoot != null) {
			contentVisible = visible;
			contentRoot.setAlpha(visible ? 1 : 0);
			shadow.setAlpha(contentRoot.getAlpha());
			if (!visible) {
				scrollMsgState = scrollMsg.getVisibility();
			}
			scrollMsg.setVisibility(visible ? scrollMsgState : View.GONE);
		}
		Log.d(TAG, "togglePortalContent end contentVisible =" + contentVisible + ", " + lineEntry.title + ", contentRoot=" + contentRoot);
	}

	// Builds the full-screen helper over videoFrame once; its callbacks act only while the line is
	// active.
	public void prepareVideoPlayHelper() {
		Log.d(TAG, "prepareVideoPlayHelper create videoPlayHelper videoFrame = " + videoFrame);
		if (videoFrame != null && videoPlayHelper == null) {
			videoPlayHelper = new LiveVideoPlayHelper(VideoAbsLayoutLineFoucsHandle.this, videoFrame) {
				@Override
				public void onVideoPrepared() {
					Log.d(TAG, "onVideoPrePared isActive=" + isActive+", "+lineEntry.title);
					if (isActive) {
					    // The background fades out over 500 ms so the video shows; showBgImg
					    // cancels this fade.
					    bgImgView.animate().alpha(0.0f).setDuration(500).start();
						videoDefaultImageView.setVisibility(View.GONE);
						if (contentVisible) {
							shadow.setAlpha(1);
						}
						// Video start also starts the auto-fullscreen countdown.
						maybeSendFullscreenMsg();
					}
				}

				@Override
				public void clearDefaultImage() {
					Log.d(TAG, "clearDefaultImage isActive=" + isActive+", "+lineEntry.title+", udpPlayError = "+udpPlayError);
					if(isActive) {
                        // The background and default image are hidden only when commonOp returns a
                        // value for the play error; otherwise they stay.
                        if (StbApp.sApp.mOpApp.commonOp(149, udpPlayError) != null) {
                            bgImgView.setAlpha(0.0f);
                            Log.d(TAG, "clearDefaultImage getVisibility = " + videoDefaultImageView.getVisibility());
                            videoDefaultImageView.setVisibility(View.GONE);
                        } else {
                            Log.d(TAG, "clearDefaultImage  do nothing");
                        }
					}
				}

				@Override
				protected void showDefaultVideoImage() {
					Log.d(TAG, "showDefaultVideoImage isActive=" + isActive+", "+lineEntry.title);
					if (isActive) {
						Log.d(TAG, "isFullScreenPlayer = " + isFullScreenPlayer + ", play = " + (lineEntry.template != null ? lineEntry.template.play : null));

						// Poster mode (play null or 3) keeps the poster loaded by
						// loadFullScreenData instead of the theme background.
						if (isFullScreenPlayer && lineEntry.template != null && (lineEntry.template.play == null || lineEntry.template.play.intValue() == 3)) {
							Log.d(TAG, "showDefaultVideoImage skipped for poster mode");
							return;
						}
						if (bgImgView != null && !videoDefaultBgLoaded) {
							ThemeManager.Theme theme = getTheme();
							ThemeManager.ImageItem bgImgFile = theme.getImgFile("portal_video_full_bg");
							Log.d(TAG, "showDefaultVideoImage item=" + bgImgFile);
							if (bgImgFile != null) {
								needResetBgImg = true;
								theme.setImageItem(bgImgFile, bgImgView, null, imgFetcher, false);
								videoDefaultBgLoaded = true;
							}
						}
						showBgImg();

						videoDefaultImageView.setText(null);
					}
				}

				@Override
				public void onVodComplete() {
					if(isActive) {
						Log.d(TAG, "onVodComplete play_cycle = " + lineEntry.template.play_cycle);
						// Unset play_cycle or 2 advances with playNext; other values use the
						// helper's default completion. The inline helper differs: only 2 advances
						// there.
						if (lineEntry.template.play_cycle != null && lineEntry.template.play_cycle != 2) {
							super.onVodComplete();
						} else {
							playNext();
						}
					}
				}
			};
			// DVB players are told to force the video surface.
			if(HomedDataManager.isDvbPlayer()){
				videoPlayHelper.dvbForceUseVideoSurface = true;
			}
		}
	}

	// Restarts the countdown: the pending message is removed first so only the latest trigger
	// counts; seconds become milliseconds, e.g. 15 gives 15000.
	private void maybeSendFullscreenMsg() {
		if (lineEntry.template == null || lineEntry.template.full_screen <= 0 || lineEntry.template.full_screen_time <= 0) {
			return;
		}
		Log.d(TAG, lineEntry.title+" fullscreen = " + lineEntry.template.full_screen + " in " + lineEntry.template.full_screen_time + " seconds");
		uiHandler.removeMessages(MSG_FULLSCREEN);
		uiHandler.sendEmptyMessageDelayed(MSG_FULLSCREEN, lineEntry.template.full_screen_time*1000L);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The special holder is notified too, so views it manages can release what they hold.
		specialMediaHolder.onDetachedFromWindow();
	}

	// Play 2, 4 or 6 is on-demand (playType 1, no live tag), 3 is poster mode and hides p1Live,
	// anything else is live with playType 0. The player view is inflated once with focus and
	// corner settings, then updated on every call.
	private View createMediaView(View convertView, ViewGroup container, Program item, AbsPosition absPosition) {
		boolean show = true;
		int playType = 0;
		if (lineEntry.template != null && lineEntry.template.play != null) {
			if (lineEntry.template.play.intValue() == 2 || lineEntry.template.play.intValue() == 4 || lineEntry.template.play.intValue() == 6) {

				playType = 1;
			} else if (lineEntry.template.play.intValue() == 3) {
				show = false;
			}
		}
		Log.d(TAG, "createMediaView showVideo=" + show+", playType="+playType+", " + lineEntry.title + ", " + (item == null ? null : item.name));
		if (show) {
			playerAbsPosition = absPosition;
			if (p1Live == null) {
				p1Live = LayoutInflater.from(getContext()).inflate(R.layout.portal_line_item_video, container, false);

				initVideoView();
				float cornerRadius = getTheme().posterCornerRaiusDp;
				if (absPosition != null) {
					if (absPosition.cornerRadius != null) {
						cornerRadius = absPosition.cornerRadius;
					}
					if (absPosition.focusKey != null){
						FocusConfig focusConfig = new FocusConfig(absPosition.focusKey);
						p1Live.setTag(R.id.tag_focus_type, focusConfig);
					}
				}
				if (cornerRadius > 0) {
					if (absPosition != null) {
						((RoundRelativeLayout)p1Live).clipOn = absPosition.marqueeType;
					}
					((RoundRelativeLayout)p1Live).mCornerRadius = SysUtils.dp2px(cornerRadius);
				}

			}
			// The tag icon margins follow the theme, top and right equal.
			ImageView tag = p1Live.findViewById(R.id.tag);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tag.getLayoutParams();
			layoutParams.topMargin = StbApp.dp2px(getTheme().tagMargin);
			layoutParams.rightMargin = layoutParams.topMargin;
			tag.setImageDrawable(playType == 0 ? StaticResources.tag_live : null);
			// An on-demand cell with no program only marks the helper as on-demand; otherwise the
			// helper gets the program, possibly redirected, or null for live.
			if (playType == 1 && item == null) {

				videoPlayHelper.playType = 1;
			} else {
				videoPlayHelper.setVodProgram(playType, playType == 1 ? maybeToRelated(item) : null);
			}
			videoPlayHelper.playerAbsPosition = playerAbsPosition;
			p1Live.setVisibility(View.VISIBLE);
			// The program tag is what showDefaultVideoImage reads to load a poster.
			p1Live.setTag(item);
			return p1Live;
		} else {
			if (p1Live != null) {
				p1Live.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	// With play 4 and a related id, returns a new type 2 program carrying that id; an id beginning
	// with "3" also sets series_id, e.g. "3001" gives id and series_id 3001. Otherwise p is
	// returned unchanged. A non-numeric related id makes parseLong throw.
	public Program maybeToRelated(Program p) {
		if (lineConfig != null && lineConfig.template != null
				&& lineConfig.template.play.intValue() == 4 && p != null && !TextUtils.isEmpty(p.related_id)) {
			Log.d(TAG, "maybeToRelated id " + p.related_id);
			Program mp = new Program();
			mp.type = 2;
			mp.id = Long.parseLong(p.related_id);
			if (p.related_id.startsWith("3")) {
				mp.series_id = mp.id;
			}
			return mp;
		}
		return p;
	}

	// Creates the inline helper over p1Live and sets the overlay by play_content_type: 5 shows
	// channel only, 6 shows time and event, other types with play_content hide channel and time,
	// then "no" hides the event area, 3 and 4 put the text in channel and the rest in centred
	// event.
	public void initVideoView() {
		videoPlayHelper = new LiveVideoPlayHelper(VideoAbsLayoutLineFoucsHandle.this, p1Live) {
			@Override
			public void onVideoPrepared() {
				super.onVideoPrepared();
				if(isActive) {
					maybeSendFullscreenMsg();
				}
			}

			@Override
			public void onVodComplete() {
				if (lineEntry.template.play_cycle != null && lineEntry.template.play_cycle == 2) {
					playNext();
				} else {
					super.onVodComplete();
				}
			}

			@Override
			protected void showDefaultVideoImage() {
				// The poster replaces the video only while the player cell is not focused, using
				// the program set as its tag.
				if (isActive && !p1Live.hasFocus()) {
					Object tag = p1Live.getTag();
					Log.d(TAG, "showDefaultVideoImage tag=" + tag + ",p1Live.hasFocus():"+p1Live.hasFocus());
					if (!p1Live.hasFocus() && tag instanceof Program) {
						Program program = (Program) tag;
						if (program.poster_list != null) {
							String url = ItemHolder.getPosterUrl("0", program, isLivePosterLine(), false, PosterSizeConfig.map("834x502"));
							Log.d(TAG, "showDefaultVideoImage url=" + url);
                            imgFetcher.loadImage(url, videoDefaultImageView);
							videoDefaultImageView.setText(null);
							videoDefaultImageView.setTag(null);
							videoDefaultImageView.setVisibility(View.VISIBLE);
						}
					}
				}

			}
		};
		time = (TextView) p1Live.findViewById(tvkit.item.R.id.time);
		event = (TextView) p1Live.findViewById(R.id.event);
		channel = (TextView) p1Live.findViewById(R.id.channel);
		time.setVisibility(View.VISIBLE);
		event.setVisibility(View.VISIBLE);
		channel.setVisibility(View.VISIBLE);
		event.setGravity(Gravity.LEFT);
		((View) event.getParent()).setVisibility(View.VISIBLE);
		if (lineEntry!=null && lineEntry.template != null && lineEntry.template.play != null) {
			if (lineEntry.template.play != null && (lineEntry.template.play.intValue() != 3)) {
				if (lineEntry.template.play_content_type == 5) {
					time.setVisibility(View.INVISIBLE);
					channel.setVisibility(View.VISIBLE);
					event.setVisibility(View.INVISIBLE);
				} else if (lineEntry.template.play_content_type == 6) {
					channel.setVisibility(View.GONE);
					time.setVisibility(View.VISIBLE);
					event.setVisibility(View.VISIBLE);
				} else if (!TextUtils.isEmpty(lineEntry.template.play_content)) {
					channel.setVisibility(View.GONE);
					time.setVisibility(View.GONE);
					if ("no".equalsIgnoreCase(lineEntry.template.play_content)) {
						((View) event.getParent()).setVisibility(View.GONE);
					} else if (lineEntry.template.play_content_type != 3 && lineEntry.template.play_content_type != 4) {
						event.setText(lineEntry.template.play_content);
						event.setGravity(Gravity.CENTER_HORIZONTAL);
					} else {
						channel.setMaxEms(12);
						channel.setVisibility(View.VISIBLE);
						channel.setText(lineEntry.template.play_content);

					}
				}
			}
		}

		// Focus on the player resets the auto-to-live timer, switches the helper's idle state (0
		// focused, 1 not) and hides the default image while focused.
		p1Live.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.d(TAG, "p1Live setOnFocusChangeListener hasFocus = " + hasFocus);
				StbApp.sApp.reSetAutoToLive(true, v,VideoAbsLayoutLineFoucsHandle.this);
				videoPlayHelper.setPortalIdleState(hasFocus ? 0 : 1);
				if (videoPlayHelper.videoDefaultImageView != null) {
					videoPlayHelper.videoDefaultImageView.setVisibility(hasFocus?View.GONE:View.VISIBLE);
				}
			}
		});
	}

	// First follows the linked-cell sequence: the entry after the current program, wrapping, e.g.
	// index 2 of 3 goes to 0; its view gets the link push, or the helper plays it directly; a
	// single entry changes nothing. Without a match, focuses the next type 1000 item after
	// activeView, wrapping to the first, or with none clears and reloads.
	private void playNext() {
		if(isActive) {
			List<Program> mlist = buildLinkList();
			Log.d(TAG, "playNext link list size  = " + mlist.size());
			if (!mlist.isEmpty()) {
				int i = mlist.indexOf(videoPlayHelper.rawProgram);
				Log.d(TAG, "playNext current index =" + i);
				if (i != -1) {
					if (mlist.size() > 1) {
						Program p = mlist.get(((i + 1) % mlist.size()));
						View view = findViewForProgram(absAdapterLayout, p);
						Log.d(TAG, "playNext next view = " + view + ", program next = " + p + ", current = " + videoPlayHelper.rawProgram);
						if (view != null) {
							ItemHolder holder = (ItemHolder) view.getTag();
							bindLinkedCell(view, holder.absPosition.cell.linkId, p, false);
						} else {
							videoPlayHelper.setVodProgram(1, p);
							videoPlayHelper.playerAbsPosition = playerAbsPosition;
						}
					}
					return;
				}
			}
			View last = null;
			View next = null;
			boolean nextFound = false;
			int count = absAdapterLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = absAdapterLayout.getChildByOriginIndex(i);
				if (child == activeView) {
					nextFound = true;
				} else if (child.getTag() instanceof ItemHolder) {
					ItemHolder holder = (ItemHolder) child.getTag();
					if (holder.absPosition != null && holder.absPosition.itemType == 1000) {
						if (nextFound) {
							next = child;
							break;
						} else if (last == null) {
							last = child;
						}
					}
				}
			}
			if (next == null) {
				next = last;
			}

			if (next == null) {
				videoPlayHelper.setVodProgram(1, null);
				loadActiveProgram();
			} else {
				next.requestFocus();
			}
		}
	}

	// Depth-first search for the view whose holder holds this exact program instance; compares by
	// reference, not equals.
	private View findViewForProgram(View v, Program data) {
		if (v.getTag() instanceof ItemHolder) {
			ItemHolder holder = (ItemHolder) v.getTag();
			if (holder.data == data) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = vg.getChildAt(i);
				View vv = findViewForProgram(child, data);
				if (vv != null) {
					return vv;
				}
			}
		}
		return null;
	}

	// Syncs the player, special holder, active item and content to the line's activity. Losing
	// activity cancels the countdown, restores the background and drops the full-screen helper;
	// gaining it with a full-screen player shows the frame and plays the shared or linked program.
	@Override
	public void onLineActive(boolean selected) {
		boolean lastSelected = isActive;
		Log.d(TAG, "onLineActive from " + lastSelected + " to " + selected + ", idleState=" + contentIdleState
				+", isFullScreenPlayer = "+isFullScreenPlayer);
		super.onLineActive(selected);
		// Only a visible inline player is told; the full-screen helper is handled below.
		if (p1Live != null && p1Live.getVisibility() == View.VISIBLE) {
			videoPlayHelper.onLineActive(selected);
		}
		specialMediaHolder.onLineActive(selected);
		if (activeView != null) {
			activeView.setSelected(selected);
		}
		togglePortalContent(true);
		if (shadow != null) {
			Log.d(TAG, "shadow alpha = " + shadow.getAlpha());

		}
		if (!selected ) {
			uiHandler.removeMessages(MSG_FULLSCREEN);
			if (lastSelected) {
				if(videoFrame != null){
					videoFrame.setVisibility(View.GONE);
				}
				showBgImg();
			}
			// The full-screen helper is dropped so prepareVideoPlayHelper creates a new one on the
			// next activation.
			if (videoPlayHelper!= null && isFullScreenPlayer) {
                videoPlayHelper.onLineActive(false);
				videoPlayHelper = null;
			}

		} else if (isFullScreenPlayer) {
			videoFrame.setVisibility(View.VISIBLE);
			prepareVideoPlayHelper();
			// Link id "0" holds the program the full-screen player last showed.
			Program p = getLinkedCellData("0");
			boolean changed = false;
			// A program left playing in shared state by another line is resumed here when the
			// adapter has focusable items, and the adapter is scrolled to it.
			if (PortalSharedStates.playingProgram != null && PortalSharedStates.playingProgram != p) {
				Program playingProgram = PortalSharedStates.playingProgram;
				Log.d(TAG, "try to resume last playingProgram " + playingProgram.name);
				if (absAdapterLayout != null) {
					MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
					if (adapter != null && adapter.focusableSize > 0) {
						loadFullScreenData(playingProgram);
						isResumingProgram = true;
						int offset = adapter.setOffsetForItem(playingProgram);
						Log.d(TAG, "playingProgram offset = " + offset);
						changed = true;
						// Posted so the view exists after scrolling: focus moves to it if the row
						// has focus, else it pushes the program as a link; isResumingProgram
						// blocks duplicate loads until then.
						absAdapterLayout.post(() -> {
							View view = findViewForProgram(absAdapterLayout, playingProgram);
							Log.d(TAG, "playingProgram view = " + view);
							if (view != null) {
								if (view.hasFocus()) {
									Log.d(TAG, "playingProgram load focus program");
								} else {
									boolean focused = absAdapterLayout.hasFocus();
									Log.d(TAG, "playingProgram hasFocus = " + focused);
									if (focused) {
										view.requestFocus();
									} else {
										ItemHolder holder = (ItemHolder) view.getTag();
										bindLinkedCell(view, holder.absPosition.cell.linkId, playingProgram, false);
									}
								}
							}
							Log.d(TAG, "playingProgram end ");
							isResumingProgram = false;
						});
					}
				}
			}
			// Cleared so the shared program is resumed at most once.
			PortalSharedStates.playingProgram = null;
			if (!changed) {
				loadFullScreenData(p);
			}



		}
		Log.d(TAG, "onLineActive end");
	}


	// Poster mode (play null or 3) stops the player and loads the program's full-size poster into
	// the background; otherwise the program, possibly redirected, plays. Null data or no template
	// does nothing.
	public void loadFullScreenData(Program data) {
		if (isResumingProgram) {
			Log.d(TAG, "loadFullScreenData skipped for isResumingProgram");
			return;
		}
		if (data != null && lineEntry.template != null) {
			if (lineEntry.template.play == null || lineEntry.template.play.intValue() == 3) {
				videoPlayHelper.setVodProgram(1, null);
				String url = ItemHolder.getPosterUrl("0", data, isLivePosterLine(), false, PosterSizeConfig.map("1920x1080"));
				if (!TextUtils.isEmpty(url)) {
					if (getContext() instanceof MainActivity) {
						((MainActivity) getContext()).pendingCurrentUrl = null;
						((MainActivity) getContext()).linePwImageLoaded = true;
					}
					imgFetcher.loadDrawable(url, bgImgView);
					needResetBgImg = true;
				}
			} else {
				videoPlayHelper.setVodProgram(1, maybeToRelated(data));
				videoPlayHelper.playerAbsPosition = playerAbsPosition;
				videoPlayHelper.onLineActive(true);
				checkPlayingMedia(data);
			}
		}
	}

	// The last played id is preferred over the program id; when it is already playing, the
	// background and default image are hidden at once.
	protected void checkPlayingMedia(Program data) {
		String id = (!TextUtils.isEmpty(data._last_play_id)) ? data._last_play_id : (""+data.id);
		Log.d(TAG, "loadFullScreenData check playing id "+id);
		if(HostActivity.isPlayingMediaId(id, false, false)){
			Log.d(TAG, "loadFullScreenData hide bg immediately");
			bgImgView.setAlpha(0.0f);
			videoPlayHelper.videoDefaultImageView.setVisibility(View.GONE);
			if (contentVisible) {
				shadow.setAlpha(1);
			}
		}
	}

	@Override
	public void setContentIdleState(int contentIdleState) {
		Log.d(TAG, "setContentIdleState state=" + contentIdleState + ", active=" + isActive);
		super.setContentIdleState(contentIdleState);
		if (!isFullScreenPlayer && p1Live != null && p1Live.getVisibility() == View.VISIBLE) {

		}
		Log.d(TAG, "setContentIdleState end");
	}
	// With a non-poster template and play_content set or content type 1, only types 3 and 4 change
	// the texts and the method returns; otherwise channel name plus first event name and time
	// range are shown.
	@Override
	public void updateChannelInfo(Channel activeProgram)
	{
		if (activeProgram != null && channel != null) {
			if (lineEntry!=null  && lineEntry.template != null && lineEntry.template.play != null && (lineEntry.template.play.intValue() != 3) && (!TextUtils.isEmpty(lineEntry.template.play_content) || lineEntry.template.play_content_type == 1)) {
				if (lineEntry.template.play_content_type == 3) {
					event.setText(activeProgram.chnl_name);
					channel.setText(lineEntry.template.play_content);
				} else if (lineEntry.template.play_content_type == 4) {
					event.setText(activeProgram.chnl_num+"   "+activeProgram.chnl_name);
					channel.setText(lineEntry.template.play_content);
				}
				return;
			}
            channel.setText(activeProgram.chnl_name);
			if (activeProgram.event_list!=null && activeProgram.event_list.size()>0)
			{
				EventLite p = activeProgram.event_list.get(0);
				event.setText(p.event_name);
				// Event times are in seconds, so they are scaled to milliseconds; start 3600
				// becomes 3600000 before formatting in local time.
				time.setText(FMT_HM.format(new Date(p.start_time*1000L))+"\n" +FMT_HM.format(new Date(p.end_time*1000L)));
			}else
			{
				event.setText(null);
				time.setText(null);
			}
		}
	}
	// Same rules as updateChannelInfo without the content type 1 case; without events, time and
	// event text are cleared.
	@Override
	public void updateDvbChannelInfo(AbsChannel FavoriteChannel) {
		if (FavoriteChannel != null && channel != null) {
			if (lineEntry != null && lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play != null && (lineEntry.template.play.intValue() != 3) && !TextUtils.isEmpty(lineEntry.template.play_content)) {
				if (lineEntry.template.play_content_type == 3) {
					event.setText(FavoriteChannel.getChannelName());
					channel.setText(lineEntry.template.play_content);
				} else if (lineEntry.template.play_content_type == 4) {
					event.setText(FavoriteChannel.getChannelNumber()+"   "+FavoriteChannel.getChannelName());
					channel.setText(lineEntry.template.play_content);
				}
				return;
			}
            channel.setText(FavoriteChannel.getChannelName());
            event.setText("");
			time.setText("");
		}
	}

}
