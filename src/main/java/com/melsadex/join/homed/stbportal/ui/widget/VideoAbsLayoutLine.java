/*
 * Shows one portal line whose programs are laid out in absolutely positioned cells, with an
 * optional embedded video cell or a full-screen player behind the portal. showItems maps the
 * incoming program list onto the configured child positions. The result is nList, where a null
 * entry marks a cell that is filled another way (video, linked cell, slideshow, ad).
 * MyAdapter.getView then builds the video view, the special views and the linked-cell bindings
 * from nList. A cell with a linkId pushes its program into the target cell whose id equals that
 * linkId; linkedCells and linkedSourceViews hold this shared state until releaseBitmaps clears it.
 * A main-looper handler drives the delayed fullscreen, next-media and fixed-program messages,
 * which onLineActive schedules on activation and cancels on deactivation.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.AbsAdapterLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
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
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Everything here runs on the main thread: getView, focus callbacks and the uiHandler messages all
 * read and write the same fields without locking.
 */
public class VideoAbsLayoutLine extends AbsLayoutLine {
	public VideoAbsLayoutLine(Context context, int layoutResId) {
		super(context, layoutResId);
	}

	/**
	 * Maps a target cell id (the linkId of the source cells) to the program that target currently
	 * shows. bindLinkedCell writes an entry only when the program changes; clearLinkedData,
	 * releaseBitmaps and onLineActive(false) remove entries.
	 */
	public Map<String, Program> linkedCells = new HashMap<String, Program>();
	/**
	 * Records, per target cell id, the view that last fed that target. The view is held through a
	 * WeakReference, so getLinkedCellSource may return null once the view has been collected. The
	 * entry is used to move the selected state and to limit focus in focusableInf.
	 */
	public Map<String, WeakReference<View>> linkedSourceViews = new HashMap<String, WeakReference<View>>();

	@Override
	protected void showItems(List<Program> list) {
		if (lineConfig == null || lineConfig.childPositions == null)
			return;
		long t = SystemClock.elapsedRealtime();
		// Reset on every call. It becomes true only when the template's more value asks for
		// looping and there is enough data, and it later decides the adapter's loop setup and
		// whether setupMore runs.
		itemLoop = false;
		List<Program> nList = new ArrayList<Program>();
		// isLive is true when there is no template, when mediaType is 0 and play is null, or when
		// play equals 1. For example, mediaType 2 with play 1 is live, while mediaType 2 with play
		// 2 is not.
		boolean isLive = !(lineEntry.template != null && (lineConfig.mediaType != 0 || lineEntry.template.play != null) &&
				(lineEntry.template.play == null ||lineEntry.template.play != 1));
		int size = lineConfig.childPositions.size();
		// Loop mode. With panel.dataNum 6 and 6 programs, more 5 loops (6 >= 6) but more 4 does
		// not (it needs more than 6). When the line loops, size grows to the list length, so extra
		// slots beyond childPositions take data one by one.
		if (lineEntry.template != null && lineEntry.template.more != null && lineConfig.panel != null) {
			int more = lineEntry.template.more;
			int dataNum = list.size();
			Log.d(TAG, "setupLoop " + lineEntry.parent.name + " - " + lineEntry.title + ", list size ="  + dataNum + ", more=" + more + ", dataNum=" + lineConfig.panel.dataNum + ", maxDataNum=" + lineConfig.panel.maxDataNum + ", childPositions size = " + size);
			if ((more == 4 && dataNum > lineConfig.panel.dataNum || more == 5 && dataNum >= lineConfig.panel.dataNum)) {
				size = Math.max(list.size(), size);
				itemLoop = true;
			}
		}
		int index = 0;
		Log.d(TAG,"mediaPosition="+lineConfig.mediaPosition+", isLive="+isLive+" ,list:" + list.size() + " - " + lineEntry.title + " ,size:" + size);
		List<Program> listWithAdd;
		// The more entry is inserted at morePosition into a copy, so the caller's list is left as
		// it was. If morePosition is not below the list size, nothing is inserted.
		if (lineConfig.morePosition >= 0 && lineEntry.template != null && lineEntry.template.more != null && lineEntry.template.more > 0) {
			Log.d(TAG, "add more position "+lineConfig.morePosition+" for " + lineEntry.title);
			listWithAdd = new ArrayList<>(list);
			if (lineConfig.morePosition < listWithAdd.size())
				listWithAdd.add(lineConfig.morePosition, PortalConfig.createMore(lineEntry));
		} else {
			listWithAdd = list;
		}
		// Slideshow state is reset before the loop so that a slideshow recorded by an earlier call
		// cannot carry over when this data no longer forms one.
		specialMediaHolder.slideshowListIndex = 0;
		specialMediaHolder.slideshowLists = null;
		slideshowMediaItem = null;
		Program program;
		for (int i = 0; i < size; i++) {
			// The media slot gets a null entry when the line is live, or when mediaType is above 0
			// and play is not 3. In those cases getView fills the slot with the video view instead
			// of a program. Every other slot goes through the per-type rules below.
			if (i != lineConfig.mediaPosition || (!isLive &&
					(lineConfig.mediaType <= 0 ||
							((lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play == 3)))))  {
				// Slots past childPositions exist only when looping; they take the next program or
				// add nothing once the data runs out.
				if (i < lineConfig.childPositions.size()) {
					ThemeManager.AbsPosition absPosition = lineConfig.childPositions.get(i);
					if (absPosition.cell != null) {
						Log.d(TAG, "id = " + absPosition.cell.id + ", dataLink = " + absPosition.cell.dataLink + ", type = " + absPosition.cell.type + ", linkId = " + absPosition.cell.linkId + " for " + lineEntry.title);
						// A cell with dataLink 1 takes whatever program linkedCells holds for its
						// linkId, which may be null. A type 4 cell gets null. Neither of them
						// moves the index.
						if (absPosition.cell.dataLink == 1 || absPosition.cell.type == 4) {
							if (absPosition.cell.dataLink == 1) {
								program = getLinkedCellData(absPosition.cell.linkId);
								nList.add(program);
							} else {
								nList.add(null);
							}
							continue;
						} else if (absPosition.cell.type == 3) {
							program = new Program();
							program.type = 21;
							program.program_list = listWithAdd;
							program.name = lineEntry.blockItem.sub_name;
							program.id = lineEntry.blockItem.sub_id;
						}
					}
					Log.d(TAG, "showItems itemType = " + absPosition.itemType + " for " + lineEntry.title);
					// itemType 0 and itemTypes above 13 take one program each. The exception is
					// 20006, which groups up to 8 programs into the first program's program_list.
					// For example, with index 2 and 13 programs, items 2 to 9 are grouped and
					// index becomes 10.
					if (absPosition.itemType == 0 || absPosition.itemType > 13) {
						if (absPosition.itemType == 20006 && index < listWithAdd.size()) {
							program = listWithAdd.get(index);
							List<Program> programs = listWithAdd.subList(index, Math.min(index + 8, listWithAdd.size()));
							Log.d(TAG, "showItems mediaIndex = "+index+" for " + lineEntry.title + ", name = " + (program != null ? program.name : "program is null")+", programs = "+programs);
							if (programs != null && programs.size() > 1) {
								// index always moves by 8, even when fewer than 8 programs were
								// grouped. With 5 programs and index 2, three are grouped and
								// index jumps to 10, past the end of the data.
								index += 8;
								Log.d(TAG, "showItems mediaIndex3 = "+index+" for " + lineEntry.title);
								program.program_list = programs;
								nList.add(program);
							} else {
								int mediaIndex = index;
								index++;
								nList.add(listWithAdd.get(mediaIndex));
							}
						} else if (index < listWithAdd.size()) {
							int mediaIndex = index;
							index++;
							nList.add(listWithAdd.get(mediaIndex));
						} else if (absPosition.cell != null) {
							nList.add(null);
						}
					} else if ((absPosition.itemType != 1 && absPosition.itemType != 3) || lineEntry.template == null || (lineEntry.template.history != null && lineEntry.template.history != 0)) {
						// An itemType 2 slot with no ad id for its adidIndex behaves like a normal
						// poster. With an ad id it falls through to the null branch below, leaving
						// the cell for the ad.
						if (absPosition.itemType == 2 && lineEntry.template != null && lineEntry.template.getAdid(absPosition.adidIndex) == null) {
							if (index < listWithAdd.size()) {
								int mediaIndex = index;
								index++;
								nList.add(listWithAdd.get(mediaIndex));
							} else {
								nList.add(null);
							}
						} else {
							if (absPosition.itemType == 4 || absPosition.itemType == 6 || absPosition.itemType == 7 || absPosition.itemType == 8 || absPosition.itemType == 9) {
								if (index < listWithAdd.size()) {
									int mediaIndex = index;
									index++;
									nList.add(listWithAdd.get(mediaIndex));
								} else {
									nList.add(null);
								}
							} else if ((absPosition.itemType == 5 || absPosition.itemType == 11) && index < listWithAdd.size()) {
								Log.d(TAG, "showItems " + ( lineEntry.template != null ? ("slideshow = " + lineEntry.template.slideshow) : "template is null") + " for " + lineEntry.title);
								if (lineEntry.template != null && lineEntry.template.slideshow > 1) {
									List<Program> subList = listWithAdd.subList(index, Math.min(lineEntry.template.slideshow + index, listWithAdd.size()));
									Log.d(TAG, "showItems programs = "+subList+" for " + lineEntry.title);
									if (subList != null && subList.size() > 1) {
										specialMediaHolder.slideshowListIndex = index;
										Log.d(TAG, "showItems slideshowListIndex = "+specialMediaHolder.slideshowListIndex+" for " + lineEntry.title);
										index += lineEntry.template.slideshow;
										specialMediaHolder.slideshowLists = subList;
										slideshowMediaItem = absPosition;
										nList.add(null);
									} else {
										int mediaIndex = index;
										index++;
										nList.add(listWithAdd.get(mediaIndex));
									}
								} else {
									int mediaIndex = index;
									index++;
									nList.add(listWithAdd.get(mediaIndex));
								}
							} else {
								nList.add(null);
							}
						}
					} else if (index < listWithAdd.size()) {
						int mediaIndex = index;
						index++;
						nList.add(listWithAdd.get(mediaIndex));
					}
				} else if (index < listWithAdd.size()) {
					int mediaIndex = index;
					index++;
					nList.add(listWithAdd.get(mediaIndex));
				}
			} else {
				Log.d(TAG, "mediaPosition add null for " + lineEntry.title);
				nList.add(null);
			}
		}
		// The holder is wired up before the adapter builds views, so the special views use the
		// current fetcher and the slideshow host.
		specialMediaHolder.imgFetcher = imgFetcher;
		specialMediaHolder.baseLine = this;
		specialMediaHolder.hostSlideshow = hostSlideshow;
		// pSize is the number of slots the base line will show, and is passed to setupMore along
		// with limitSize.
		int pSize = Math.min(lineConfig.childPositions.size(), getItemCount());
		int limitSize = size;
		if ((nList.size() > limitSize)) {
			Log.d(TAG, "showItems trunk " + lineEntry.title + ", from " + nList.size() + " to " + limitSize);
			nList = nList.subList(0, limitSize);
		}
		// check more position
		if (lineConfig.morePosition == -1 && !itemLoop) {
			nList = PortalConfig.setupMore(lineEntry, nList, pSize, limitSize);
		}
		lineEntry.nList = nList;
		// Retyping has to happen before the adapter builds views, because getView uses itemType
		// 1000 to pick the active view and uses activeViewPosition.
		maybeUpdateItemTypeAndFirstFocusIndex(nList, lineConfig);
		MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
		// The first show creates the adapter and resets paging. For a looping line, the adapter
		// gets the step, the visible and focusable counts, the direction, and the indexes of
		// dataLink 1 slots in fixedIndex.
		if (adapter == null) {
			lineEntry.resetPageLoad();
			absAdapterLayout.setAdapter(adapter = new MyAdapter(imgFetcher, getHost(), nList));
			if (itemLoop) {
				adapter.scrollDelta = lineConfig.panel.cycleNum;
				adapter.displaySize = lineConfig.childPositions.size();
				adapter.focusableSize = lineConfig.getFocusableSize();
				adapter.scrollDirection = lineConfig.panel.cycleOrientation;
				adapter.fixedIndex.clear();
				for (int i = 0; i < lineConfig.childPositions.size(); i++) {
					ThemeManager.AbsPosition p = lineConfig.childPositions.get(i);
					if (p.cell.dataLink == 1)
						adapter.fixedIndex.add(i);
				}
				Log.d(TAG, "setupLoop " + lineEntry.parent.name + " - " + lineEntry.title + ", list size ="  + nList.size() + ", itemCount=" + lineConfig.childPositions.size());
				Log.d(TAG, "setupLoop params: scrollDelta =" + adapter.scrollDelta + ", scrollDirection: " +
						adapter.scrollDirection + ", fixedIndex=" + adapter.fixedIndex);
			}
		} else {
			// After pages have been appended (dataIndex above 0), the adapter may hold more items
			// than the new nList. fastRebind then keeps the longer list instead of replacing it
			// with the shorter one.
			if (lineEntry.dataIndex > 0 && adapter.getItems().size() > nList.size()) {
				Log.d(TAG, "setupLoop fastRebind");
				absAdapterLayout.fastRebind();
			} else {
				adapter.setItems(nList);
			}
		}
		// Posted so that it runs after the layout has created the children; getView sets
		// activeView, which loadActiveProgram reads.
		if (lineConfig.mediaType > 0 && lineConfig.mediaPosition >= 0) {
			absAdapterLayout.post(new Runnable(){
				public void run() {
					loadActiveProgram();
				}
			});
		}
		Log.d(TAG, "showItems linkedCells.size = " + linkedCells.size());
		// After layout, each child whose link target still holds that child's program is bound
		// again. Containers are always forced. An ItemHolder is forced only while its image is not
		// yet loaded.
		if (!linkedCells.isEmpty()) {
			absAdapterLayout.post(new Runnable(){
				public void run() {
					int childrenCount = absAdapterLayout.getChildCount();
					for (int i = 0; i < childrenCount; i++) {
						View child = absAdapterLayout.getChildAt(i);
						if (child instanceof BaseSubjectContainer) {
							BaseSubjectContainer container = (BaseSubjectContainer) child;
							ThemeManager.AbsPosition absp = container.rootPosition;
							if (absp != null && absp.cell != null && !TextUtils.isEmpty(absp.cell.linkId)) {
								Program p = getLinkedCellData(absp.cell.linkId);
								if (p == container.program)
									bindLinkedCell(child, absp.cell.linkId, p, true);
							}
						} else if(child.getTag() instanceof ItemHolder) {
							ItemHolder tag = (ItemHolder) child.getTag();
							if (tag.absPosition != null && tag.absPosition.cell != null && !TextUtils.isEmpty(tag.absPosition.cell.linkId)) {
								Program p = getLinkedCellData(tag.absPosition.cell.linkId);
								if (p == tag.data) {
									Log.d(TAG, "showItems bindLinkedCell v=" + child);
									bindLinkedCell(tag.rootView, tag.absPosition.cell.linkId, tag.data, !tag.imageLoaded());
								}
							}
						}
					}
				}
			});
		}
		Log.d(TAG, "showItems v=" + this + ", usedTime=" + (SystemClock.elapsedRealtime() - t) + " ,name:" + lineEntry.title + " ,nlist.size:" + nList.size());
	}

	/**
	 * Collects, in the original child order, the programs that currently feed a link target.
	 * Containers add their own entries. An ItemHolder adds its program only when its target holds
	 * any program at all. playNext looks up the current program in this list.
	 */
	public List<Program> buildLinkList() {
		List<Program> list = new ArrayList<Program>();
		int childrenCount = absAdapterLayout.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			View child = absAdapterLayout.getChildByOriginIndex(i);
			if (child instanceof BaseSubjectContainer) {
				BaseSubjectContainer container = (BaseSubjectContainer) child;
				container.addToLinkList(list);
			} else if(child.getTag() instanceof ItemHolder) {
				ItemHolder tag = (ItemHolder) child.getTag();
				if (tag.absPosition != null && tag.absPosition.cell != null && !TextUtils.isEmpty(tag.absPosition.cell.linkId)) {
					Program p = getLinkedCellData(tag.absPosition.cell.linkId);
					if (p != null)
						list.add(tag.data);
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
		Log.d(TAG, "dispatchKeyEvent contentVisible="
				+ contentVisible + ", " + lineEntry.title);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			uiHandler.removeMessages(MSG_PLAY_FIXED_MEDIA);
			Log.d(TAG, "dispatchKeyEvent videoPlayHelper = "+videoPlayHelper+" ,isPlaying = "+(videoPlayHelper != null ? videoPlayHelper.isPlaying() : "false"));
			if (videoPlayHelper != null && videoPlayHelper.isPlaying())
				maybeSendFullscreenMsg();
			if (!contentVisible) {
				togglePortalContent(true);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onAdapterItemsRefresh() {
		super.onAdapterItemsRefresh();
		if (absAdapterLayout.hasFocus()) {
			View v = absAdapterLayout.findFocus();
			Log.d(TAG, "onAdapterItemsRefresh refresh focus " + v);
			if (v != null)
				onChildFocusChange(v, true);
		}
	}

	@Override
	public void onChildFocusChange(View v, boolean focus) {
		Object tag = v.getTag();
		Log.d(TAG, "onChildFocusChange v="+v+", focus="+focus+", tag="+tag);
		if (focus && tag instanceof ItemHolder) {
			ItemHolder holder = (ItemHolder) tag;
			Log.d(TAG, "onChildFocusChange absPosition = " + holder.absPosition);
			if (holder.absPosition != null && holder.absPosition.itemType == 1000) {
				if (holder.data != null) {
					if (holder.data.type > 0 && holder.data.type != 3)
						changeActiveView(v);
					loadActiveProgram();
				}
			} else if (holder.absPosition != null && holder.absPosition.cell != null && !TextUtils.isEmpty(holder.absPosition.cell.linkId)) {
				bindLinkedCell(v, holder.absPosition.cell.linkId, holder.data, false);
			}
		}
		maybeShowVideoPlayContent();

	}

	/**
	 * With the option portal.play_content_focus set to 1, the bar holding the event text is
	 * visible only while the video cell p1Live has focus.
	 */
	private void maybeShowVideoPlayContent() {
		int p1_content_focus =  BusinessConfig.getExtIntOption("portal.play_content_focus", 0);
		Log.d(TAG, "maybeShowVideoPlayContent play_content_focus "+ p1_content_focus +", p1Live = "+ p1Live);
		if (p1_content_focus == 1 && p1Live != null && event != null) {
			Log.d(TAG, "maybeShowVideoPlayContent hasFocus = "+p1Live.hasFocus());
			((View) event.getParent()).setVisibility(p1Live.hasFocus() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Keeps a single selected active view: the previous one is unselected before the new one is
	 * selected.
	 */
	public void changeActiveView(View v) {
		Log.d(TAG, "changeActiveView v="+v+", activeView="+activeView);
		if (activeView != null)
			activeView.setSelected(false);
		activeView = v;
		v.setSelected(true);
	}

	@Override
    protected void init() {
    	super.init();
		absAdapterLayout.focusableInf = focusableInf;
	}

	/**
	 * Limits which children can take focus, so that moving into the line lands on the active cell
	 * or the current link source rather than any sibling.
	 */
	AbsAdapterLayout.FocusableInf focusableInf = new AbsAdapterLayout.FocusableInf() {
		
		@Override
		public boolean addFocusables(ArrayList<View> views, int direction, int focusableMode) {
			// Returning false leaves focus search to the layout's default when the line has
			// neither linked cells nor a media cell.
			if (lineConfig == null)
				return false;
			if (linkedCells.size() <= 0 &&
					(lineConfig.mediaType <= 0 || lineConfig.mediaPosition < 0))
				return false;
			int orgCount = views.size();
			int descendantFocusability = getDescendantFocusability();
			if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
				int count = absAdapterLayout.getChildCount();
				// When focus enters from outside and a valid start index above 0 is set, only that
				// child is offered, provided it actually adds focusables.
				if (!absAdapterLayout.hasFocus() &&
						absAdapterLayout.forwardFocusStartIndex > 0 && absAdapterLayout.forwardFocusStartIndex < count) {
					View v = absAdapterLayout.getChildByOriginIndex(absAdapterLayout.forwardFocusStartIndex);
					if (v != null && v.getVisibility() == VISIBLE) {
						v.addFocusables(views, direction, focusableMode);
						if (orgCount < views.size())
							return true;
					}
				}
				View currentFocus = absAdapterLayout.findFocus();
				ItemHolder focusItem = null;
				if (currentFocus != null && currentFocus.getTag() instanceof ItemHolder) {
					focusItem = (ItemHolder) currentFocus.getTag();
				}
				for (int i = 0; i < count; i++) {
					View v = absAdapterLayout.getChildAt(i);
					if (v.getVisibility() == VISIBLE) {
						if (v.getTag() instanceof ItemHolder) {
							ItemHolder holder = (ItemHolder) v.getTag();
							// While an unfocused active view exists, other playable itemType 1000
							// cells (program type above 0 and not 3) are skipped. This applies
							// when focus is outside the line, or when the child has the same
							// itemType as the focused cell.
							if (activeView != null && activeView != v && !activeView.isFocused() &&
									(currentFocus == null || focusItem == null || focusItem.absPosition == null ||
									(holder.absPosition != null && focusItem != null && focusItem.absPosition != null && holder.absPosition.itemType == focusItem.absPosition.itemType))) {
								if (holder.absPosition != null && holder.absPosition.itemType == 1000 && holder.data != null) {
									if (holder.data.type > 0 && holder.data.type != 3) {
										continue;
									}
								}
							} else if (holder.absPosition != null && holder.absPosition.cell != null && !TextUtils.isEmpty(holder.absPosition.cell.linkId)) {
								View vv = getLinkedCellSource(holder.absPosition.cell.linkId);
								if (vv != null) {
									if (vv != v && !vv.isFocused()) {
										continue;
									}
								}
							}
						}
						v.addFocusables(views, direction, focusableMode);
					}
				}
			}
			// Reports the search as handled when descendants come first and something was added,
			// or whenever the line is not focusable in touch mode.
			return (descendantFocusability == FOCUS_AFTER_DESCENDANTS &&
					orgCount != views.size()) ||
					!isFocusableInTouchMode();
		}
	};
	
	/**
	 * The itemType 13 view, which loadActiveProgram rebinds to the active program.
	 */
	BaseMediaLayout activeLinkView;
	/**
	 * contentRoot, bgImgView, videoFrame, shadow, scrollMsg and topBg are window-level views found
	 * by setupFullScreen; they stay null for lines without a full-screen player.
	 */
	protected View contentRoot;
	protected BgImgView bgImgView;
	protected View videoFrame;
	protected TextView shadow;
	protected View scrollMsg;
	protected View topBg;
	/**
	 * Holds either the window video-frame helper (full-screen mode) or the p1Live cell helper;
	 * initVideoView and prepareVideoPlayHelper both assign it.
	 */
	public LiveVideoPlayHelper videoPlayHelper;
	public LinearLayout liveHintVideo;
	public TextView time;
	public TextView event;
	public TextView channel;
	public TextView hint;
	/**
	 * The slot of the video cell; it is copied onto the helper after each setVodProgram call.
	 */
	public ThemeManager.AbsPosition playerAbsPosition;

	/**
	 * activeView is the itemType 1000 cell whose program plays. mediaView is the view built at
	 * mediaPosition when mediaType is above 0.
	 */
	View activeView, mediaView;
	private boolean itemLoop;
	/**
	 * Set by maybeUpdateItemTypeAndFirstFocusIndex; -1 means that getView picks the first itemType
	 * 1000 view as the active one.
	 */
	int activeViewPosition = -1;

	/**
	 * Plays or shows the active cell's program. Returns early without an active view or holder,
	 * and does nothing when there is no template.
	 */
	private void loadActiveProgram() {
		if (activeView == null)
			return;
		ItemHolder holder = (ItemHolder) activeView.getTag();
		if (holder == null)
			return;
		if (lineEntry.template != null) {
			// Poster mode (play 3): the media cell's holder is rebound to the active program, and
			// no video starts.
			if (lineEntry.template.play != null && lineEntry.template.play == 3) {
				if (mediaView != null) {
					ItemHolder mediaHolder = (ItemHolder) mediaView.getTag();
					if (mediaHolder != null) {
						Log.d(TAG, "loadActiveProgram "+holder.data.name+", mediaHolder position=" + mediaHolder.position);
						mediaHolder.releaseBitmap();
						if (mediaHolder.homedProgramView != null)
							mediaHolder.homedProgramView.setProgram(null);
						mediaHolder.bindData(holder.data, lineConfig.mediaPosition);
						setStyle(mediaHolder, lineConfig.mediaPosition);
					}
				}
			} else if (videoPlayHelper != null) {
				Log.d(TAG, "loadActiveProgram position=" + holder.position + ", type=" + holder.data.type);
				// Walks backwards from a non-playable active cell. For example, if the cell at
				// position 3 has type 3 and the cell at position 2 has type 1, position 2 becomes
				// the active view and plays. The walk stops at the first cell that is not itemType
				// 1000, or at a missing view.
				while (holder.position > 0 && (holder.data.type <= 0 || holder.data.type == 3)) {
					View v = absAdapterLayout.getChildByOriginIndex(holder.position - 1);
					if (v != null && v.getTag() instanceof ItemHolder) {
						holder = (ItemHolder) v.getTag();
						if (holder.absPosition.itemType != 1000) {
							Log.d(TAG, "failed to get previous playable item, wrong itemType");
							return;
						}
						if (holder.data.type > 0 && holder.data.type != 3 && v != activeView) {
							changeActiveView(v);
						}
					} else {
						Log.d(TAG, "failed to get previous playable item");
						return;
					}
				}
				if (holder.data.type <= 0 || holder.data.type == 3) {
					Log.d(TAG, "skip invalid media " + holder.data.type);
					return;
				}
				// The info texts are cleared only when the program changes, so an old channel or
				// event does not stay visible until updateChannelInfo fills in the new one.
				if (videoPlayHelper.rawProgram != holder.data) {
					channel.setText(null);
					event.setText(null);
					time.setText(null);
				}
				videoPlayHelper.setVodProgram(1, holder.data);
				videoPlayHelper.playerAbsPosition = playerAbsPosition;
			}
			if (activeLinkView != null)
				activeLinkView.bindData(holder.data, holder.position, true);
		}
	}

	@Override
	protected int getItemCount() {
        if (lineEntry.template != null && lineEntry.template.slideshow > 1)
        	return super.getItemCount() + lineEntry.template.slideshow - 1;
        return super.getItemCount();
	}

	@Override
	protected void showEmpty() {
		List<Program> list = new ArrayList<Program>();
		list.add(new SpecialAction("暂无数据", 0L, null));
		specialMediaHolder.imgFetcher = imgFetcher;
		specialMediaHolder.baseLine = this;
		specialMediaHolder.hostSlideshow = hostSlideshow;
		MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
    	if (adapter == null) {
    		absAdapterLayout.setAdapter(new MyAdapter(imgFetcher, getHost(), list));
    	} else {
    		adapter.setItems(list);
    	}
	}

	/**
	 * Read from the option focus.item.idx.toggle in setContentIdleState; the value 1 turns on the
	 * fixed-program focus rules.
	 */
	private int focusItemIdxToggle;
	@Override
	public void releaseBitmaps() {
		super.releaseBitmaps();
		if (activeView != null)
			activeView.setSelected(false);
		activeView = null;
		mediaView = null;
		linkedCells.clear();
		linkedSourceViews.clear();
	}

	public Program getLinkedCellData(String id) {
		return linkedCells.get(id);
	}

	/**
	 * Removes every entry whose value is identical (==) to a program of oldList. The removal goes
	 * through the key iterator so the map can change while it is being walked. The cost is the
	 * size of oldList times the map size.
	 */
	public void clearLinkedData(List<Program> oldList) {
		if (oldList == null)
			return;
		for (Program p : oldList) {
			Iterator<String> iterator = linkedCells.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
			    if (linkedCells.get(key) == p) {
					iterator.remove();
				}
			}
		}
	}

	public View getLinkedCellSource(String id) {
		WeakReference<View> viewWeakReference = linkedSourceViews.get(id);
		return viewWeakReference != null ? viewWeakReference.get() : null;
	}

	/**
	 * Pushes program into the cell whose tag_cell_id equals id. It proceeds only when force is set
	 * or the stored program differs. The target may be a container, an ItemHolder, or the video
	 * cell or full-screen panel. For the video target, full-screen data loads only while the line
	 * is active and the program differs from the playing one or from the stored one.
	 */
	public void bindLinkedCell(View v, String id, Program program, boolean force) {
		View linkedView = findLinkedView(this, id);
		// isRootPanel is true when the id is the panel's own id, which means the full-screen
		// player is the target.
		boolean isRootPanel = lineConfig.panel != null && TextUtils.equals(lineConfig.panel.id, id);
		Log.d(TAG, "linkedView = " + linkedView + ", isRootPanel = "+isRootPanel);
		if (linkedView == null)
			Log.w(TAG, "failed to find linked cell for id " + id + ", entry="+lineEntry.title);
		Program current = getLinkedCellData(id);
		Log.d(TAG, "bindLinkedCell " + lineEntry.title + " id=" + id + ", current=" + (current == null ? null : current.name));
		if (force || current != program) {
			View lastView = getLinkedCellSource(id);
			Log.d(TAG, "bindLinkedCell " + lineEntry.title + " id=" + id + ", data=" + (program == null ? null : program.name) + ", force="+force+", bindImage="+shouldBindImage());
			if (linkedView instanceof BaseSubjectContainer) {
				BaseSubjectContainer container = (BaseSubjectContainer) linkedView;
				container.bindData(program, -1, true);
			} else if (linkedView != null && linkedView.getTag() instanceof ItemHolder) {
				ItemHolder holder = (ItemHolder) linkedView.getTag();
				Log.d(TAG, "bindLinkedCell ItemHolder " + lineEntry.title + " id=" + id + ", data=" + (program == null ? null : program.name) + ", force="+force+", bindImage="+shouldBindImage());
				Log.d(TAG, "holder position= "+holder.position + ", holder imgKey=" + holder.adapterHost.getImgKey(holder.position) + ", program.id=" + (program != null ? program.id : 0L) + ", bindImage=" + holder.adapterHost.bindImage() + (holder.homedProgramView != null ? (", mode=" + holder.homedProgramView.mode) : ""));
				holder.bindData(program, holder.position);
			} else if (linkedView == p1Live || (isRootPanel && isFullScreenPlayer)) {
				Log.d(TAG, "bindLinkedCell video play videoPlayHelper = "+videoPlayHelper);
				if (isActive && videoPlayHelper != null && (program != videoPlayHelper.rawProgram || program != current)) {
					Log.d(TAG, "bindLinkedCell loadFullScreenData name = "+(program == null ? null : program.name));
					loadFullScreenData(program);
				}
			}
			// In poster mode with an image cycle, each bind restarts the next-media timer. For
			// example, img_cycle_show_time 5 gives 5000 ms.
			if (lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play == 3 && lineEntry.template.img_cycle_show_time > 0) {
				uiHandler.removeMessages(MSG_NEXT_MEDIA);
				uiHandler.sendEmptyMessageDelayed(MSG_NEXT_MEDIA, lineEntry.template.img_cycle_show_time * 1000L);
			}
			if (current != program)
				linkedCells.put(id, program);
			// Selection moves from the last source view to v, and v is recorded weakly as the new
			// source.
			if (v != lastView) {
				linkedSourceViews.put(id, new WeakReference<View>(v));
				if (lastView != null)
					lastView.setSelected(false);
				if (v != null)
					v.setSelected(true);
			}
			// Endless paging for more 5: the next page loads once the bound program is among the
			// last 10 items. With 30 items, index 20 loads the next page (20 + 10 is not below
			// 30), while index 19 does not.
			if (lineEntry != null && lineEntry.template != null && lineEntry.template.more != null && lineEntry.template.more == 5) {
				final MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
				if (adapter == null || program == null)
					return;
				List<Program> list = adapter.getItems();
				int index = list.indexOf(program);
				Log.d(TAG, "bindLinkedCell " + program.name + ", index = " + index + ", size = "+list.size());
				if (index < 0 || index + 10 < list.size())
					return;
				lineEntry.maybeLoadNextPage(new CallbackT<List<Program>>() {
					public int onCallback(int type, List<Program> result) {
						if (result != null) {
							Log.d(TAG, "maybeLoadNextPage add " + result.size() + " items");
							adapter.addItems(result);
						}
						return 0;
					}
				});
			}
		}
	}

	/**
	 * Depth-first, preorder search from view for the first view whose tag_cell_id equals id; id
	 * must not be null.
	 */
	private View findLinkedView(View view, String id) {
		if (id.equals(view.getTag(R.id.tag_cell_id)))
			return view;
		if (view instanceof ViewGroup) {
			int childrenCount = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < childrenCount; i++) {
				View v = findLinkedView(((ViewGroup) view).getChildAt(i), id);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	@Override
	public void setLineEntry(LineEntry entry) {
		super.setLineEntry(entry);
		setupFullScreen();
		Log.i(TAG, "setLineEntry itemLoop = " + itemLoop + ", clipHostChildrenOffset = " + clipHostChildrenOffset);
		if (itemLoop && clipHostChildrenOffset != null) {
			clipHostChildrenOffset.left = 0;
			clipHostChildrenOffset.right = 0;
		}
	}

	/**
	 * Adapter host for the programs inside a slideshow cell. It uses the recorded slot's image
	 * key, or the fixed fallback key, with full page width and the program0 item layout.
	 */
	ProgramAdapter.AdapterHost hostSlideshow = new BaseLine.BaseLineAdapterHost() {
		public String getImgKey(int position) {
			if (slideshowMediaItem != null && slideshowMediaItem.imgKey != null)
				return slideshowMediaItem.imgKey;
			return "754x206";
		}

		public float getPageWidth(int position) {
			return 1.0f;
		}

		public int getItemLayoutId() {
			return R.layout.portal_item_program0;
		}

		@Override
		public void onItemInit(ItemHolder holder) {
			super.onItemInit(holder);
			if (holder.homedProgramView != null) {
				holder.homedProgramView.setFocusable(false);
				holder.homedProgramView.mHideInfo = true;
				if (slideshowMediaItem != null) {
					if (slideshowMediaItem.posterTopOffset != null)
						holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(slideshowMediaItem.posterTopOffset);
					if (slideshowMediaItem.nameHeight != null)
						holder.homedProgramView.setNameHeight(slideshowMediaItem.nameHeight);
				} else {
					holder.homedProgramView.setNameHeight(0);
					holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
				}
			}
		}

		public void bindData(ItemHolder holder, int position) {
			super.bindData(holder, position);
			if (holder.homedProgramView != null) {
				// The name is drawn on the poster only when the template sets medianame.
				if (lineConfig != null && lineEntry.template != null && lineEntry.template.medianame != null) {
					holder.homedProgramView.setNameOnPoster(lineEntry.template.showName(holder.data, false), 0);
					holder.homedProgramView.setMedianame(lineEntry.template.medianame);
				}
			}
		}
	};

	/**
	 * Mirrors whether contentRoot is opaque; it is false after fullscreen mode 1 has faded the
	 * portal out.
	 */
	private boolean contentVisible = true;

	/**
	 * The scroll_msg visibility that is restored when the content shows again; -1 until
	 * setupFullScreen reads it.
	 */
	private int scrollMsgState = -1;

	/**
	 * A panel with playId "0" turns the line into a full-screen player that uses the window's
	 * video frame. The setup runs only while there is no helper. The helper itself is created only
	 * when the line is active; otherwise onLineActive(true) creates it later.
	 */
	private void setupFullScreen() {
		Log.d(TAG, "setupFullScreen isFullScreenPlayer = "+isFullScreenPlayer+", videoPlayHelper = "+videoPlayHelper);
		if (lineConfig != null && lineConfig.panel != null && "0".equals(lineConfig.panel.playId)
				&& videoPlayHelper == null) {
			isFullScreenPlayer = true;
			View decorView = ((Activity)getContext()).getWindow().getDecorView();
			videoFrame = decorView.findViewById(R.id.video_frame);
			bgImgView = (BgImgView) decorView.findViewById(R.id.bg_img);
			shadow = (TextView) decorView.findViewById(R.id.shadow);
			scrollMsg = decorView.findViewById(R.id.scroll_msg);
			scrollMsgState = scrollMsg.getVisibility();
			// The shadow gets a theme image if one exists, otherwise a theme gradient, and this
			// happens only once, while it has no background.
			if (shadow.getBackground() == null) {
				ThemeManager.ImageItem imgFile = getTheme().getImgFile("portal_video_shadow");
				if (imgFile != null) {
					getTheme().loadImage(shadow, imgFile, imgFetcher);
				} else {
					shadow.setBackgroundDrawable(getTheme().getGradientDrawable("portal_video_shadow"));
				}
			}

			contentRoot = decorView.findViewById(R.id.root);
			topBg = decorView.findViewById(R.id.top_bg);
			Log.d(TAG, "videoFrame=" + videoFrame + ", isActive = "+isActive);
			if (isActive) {
				prepareVideoPlayHelper();
			}
		}
		// A template play_content shows on the shadow as HTML, centered at the bottom with 32 dp
		// of padding.
		if (shadow != null && lineEntry.template != null && lineEntry.template.play_content != null) {
			shadow.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			ThemeWidgetBuilder.setDefaultTextStyle(getTheme(), shadow, getTheme().textDp22);
			shadow.setPadding(0, 0, 0, SysUtils.dp2px(32));
			StringConfig.setHtmlText(shadow, lineEntry.template.play_content);
		}
	}

	/**
	 * contentVisible is first synced from the root alpha, so outside alpha changes are honored.
	 * Hiding sets alpha to 0 and keeps the layout; the shadow follows. scroll_msg's visibility is
	 * saved before hiding and restored on show.
	 */
	private void togglePortalContent(boolean show) {
		if (contentRoot != null)
			contentVisible = contentRoot.getAlpha() != 0;
		if (show == contentVisible)
			return;
		Log.d(TAG, "togglePortalContent show =" + show + ", " + lineEntry.title +
				", contentRoot=" + contentRoot);
		if (contentRoot != null) {
			contentVisible = show;
			contentRoot.setAlpha(show ? 1.0f : 0);
			shadow.setAlpha(contentRoot.getAlpha());
			if (!show)
				scrollMsgState = scrollMsg.getVisibility();
			scrollMsg.setVisibility(show ? scrollMsgState : View.GONE);
		}
		Log.d(TAG, "togglePortalContent end contentVisible =" + contentVisible +
				", " + lineEntry.title + ", contentRoot=" + contentRoot);
	}

	/**
	 * Creates the helper bound to the window video frame. Each callback acts only while the line
	 * is active, so a callback that arrives late for an inactive line changes nothing.
	 */
	public void prepareVideoPlayHelper() {
		Log.d(TAG, "prepareVideoPlayHelper create videoPlayHelper videoFrame = " + videoFrame);
		if (videoFrame != null && videoPlayHelper == null) {
			videoPlayHelper = new LiveVideoPlayHelper(VideoAbsLayoutLine.this, videoFrame) {
				@Override
				public void onVideoPrepared() {
					Log.d(TAG, "onVideoPrePared isActive=" + VideoAbsLayoutLine.this.isActive + ", " + lineEntry.title);
					if (VideoAbsLayoutLine.this.isActive) {
						// The background fades out over 500 ms once video is ready; the shadow
						// shows only while the portal content is visible.
						bgImgView.animate().alpha(0)
								.setDuration(500).start();
						videoDefaultImageView.setVisibility(View.GONE);
						Log.d(TAG, "onVideoPrePared contentVisible = "+contentVisible);
						if (contentVisible) {
							shadow.setAlpha(1.0f);
						}
						maybeSendFullscreenMsg();
					}
				}

				@Override
				public void clearDefaultImage() {
					Log.d(TAG, "clearDefaultImage isActive=" + VideoAbsLayoutLine.this.isActive + ", " + lineEntry.title + ", udpPlayError = "+udpPlayError);
					if (VideoAbsLayoutLine.this.isActive) {
						// The default image is hidden only when commonOp returns a non-null result
						// for the current udpPlayError.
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
					Log.d(TAG, "showDefaultVideoImage isActive=" + VideoAbsLayoutLine.this.isActive + ", " + lineEntry.title);
					if (VideoAbsLayoutLine.this.isActive) {
						Log.d(TAG, "isFullScreenPlayer = "+isFullScreenPlayer+", play = "+(lineEntry.template != null ? lineEntry.template.play : null));
						// A full-screen line in poster mode (play null or 3) keeps its poster
						// background, so the default video image is not shown.
						if (isFullScreenPlayer && lineEntry.template != null &&
								(lineEntry.template.play == null || lineEntry.template.play == 3)) {
							Log.d(TAG, "showDefaultVideoImage skipped for poster mode");
							return;
						}
						// The theme background image loads once; videoDefaultBgLoaded stays true
						// afterwards.
						if (bgImgView != null && !videoDefaultBgLoaded) {
							ThemeManager.Theme theme = VideoAbsLayoutLine.this.getTheme();
							ThemeManager.ImageItem imgItem = theme.getImgFile("portal_video_full_bg");
							Log.d(TAG, "showDefaultVideoImage item=" + imgItem);
							if (imgItem != null) {
								needResetBgImg = true;
								theme.setImageItem(imgItem, bgImgView, null, VideoAbsLayoutLine.this.imgFetcher, false);
								videoDefaultBgLoaded = true;
							}
						}
						showBgImg();
						videoDefaultImageView.setText(null);
					}
				}

				@Override
				public void onVodComplete() {
					if (VideoAbsLayoutLine.this.isActive) {
						Log.d(TAG, "onVodComplete play_cycle = "+lineEntry.template.play_cycle);
						// A null play_cycle or play_cycle 2 moves on to the next linked program;
						// any other value keeps the helper's default completion.
						if (lineEntry.template.play_cycle == null || lineEntry.template.play_cycle == 2) {
							playNext();
						} else {
							super.onVodComplete();
						}
					}
				}
			};
			if (HomedDataManager.isDvbPlayer())
				videoPlayHelper.dvbForceUseVideoSurface = true;
		}
	}

	/**
	 * Any running fade is cancelled first, so that a fade to 0 started by onVideoPrepared cannot
	 * override the reset to full opacity.
	 */
	private void showBgImg() {
		if (bgImgView != null) {
			Log.d(TAG, "showBgImg");
			bgImgView.animate().cancel();
			bgImgView.setAlpha(1.0f);
			bgImgView.setVisibility(View.VISIBLE);
		}
	}

	protected boolean videoDefaultBgLoaded;

	protected boolean isFullScreenPlayer;

	/**
	 * Restarts the fullscreen countdown when both full_screen and full_screen_time are above 0.
	 * For example, full_screen_time 10 fires MSG_FULLSCREEN after 10000 ms.
	 */
	private void maybeSendFullscreenMsg() {
		Log.d(TAG, "maybeSendFullscreenMsg: lineEntry.template = " + (lineEntry != null ? lineEntry.template : null));
		if (lineEntry.template != null && lineEntry.template.full_screen > 0 &&
				lineEntry.template.full_screen_time > 0) {
			Log.d(TAG, lineEntry.title + " fullscreen = " + lineEntry.template.full_screen + " in " + lineEntry.template.full_screen_time + " seconds");
			uiHandler.removeMessages(MSG_FULLSCREEN);
			uiHandler.sendEmptyMessageDelayed(MSG_FULLSCREEN, lineEntry.template.full_screen_time * 1000L);
		}
	}

	final int MSG_FULLSCREEN = 1;

	final int MSG_NEXT_MEDIA = 2;
	final int MSG_PLAY_FIXED_MEDIA = 3;

	/**
	 * Handles the three message codes defined above. MSG_FULLSCREEN with full_screen 2 opens the
	 * playing program, or clicks the live view when nothing is on demand. With full_screen 1 it
	 * only hides the portal content.
	 */
	private Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (MSG_FULLSCREEN == msg.what) {
				Log.d(TAG, "on MSG_FULLSCREEN entry = " + lineEntry.parent.name + "/" + lineEntry.title);
				if (lineEntry.template.full_screen == 2) {
					if (videoPlayHelper.rawProgram != null) {
						// detailpage is set to 0 before launching; specialBlockLaunch gets the
						// first try, and the generic launch runs only if it declines.
						videoPlayHelper.rawProgram.detailpage = 0;
						// 特殊情况处理 需要单独打开详情页 如：阶次视频合集 剧集合集
						if (!PortalConfig.specialBlockLaunch(getContext(), lineEntry.blockItem, videoPlayHelper.rawProgram)) {
							HomedDataManager.launch(getContext(), videoPlayHelper.rawProgram);
						}
					} else if (videoPlayHelper.playType == 0 && videoPlayHelper.p1 != null) {
						videoPlayHelper.p1.callOnClick();
					}
				} else if (lineEntry.template.full_screen == 1) {
					togglePortalContent(false);
				}
			} else if (msg.what == MSG_NEXT_MEDIA) {
				playNext();
			} else if (msg.what == MSG_PLAY_FIXED_MEDIA) {
				playFixedPrograms();
			}
			return true;
		}

    };

	/**
	 * Runs on the main looper, so messages touch views on the UI thread; onLineActive(false) and
	 * dispatchKeyEvent remove pending messages.
	 */
	private final Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(), callback);

	/**
	 * The inflated video cell. It is reused across getView calls and set to null when the media
	 * slot stops being a video cell, so the next video cell inflates a new one.
	 */
	public View p1Live;

	/**
	 * True while a posted resume of the shared playing program is pending; loadFullScreenData
	 * returns early meanwhile, so focus-driven binds cannot override the resumed program.
	 */
	protected boolean isResumingProgram;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		specialMediaHolder.onDetachedFromWindow();
	}

	SpecialMediaHolder specialMediaHolder = new SpecialMediaHolder();
	/**
	 * The last slot that took a slideshow list in showItems; hostSlideshow reads its image key and
	 * poster settings.
	 */
	ThemeManager.AbsPosition slideshowMediaItem;

	/**
	 * Returns the video cell for the media slot, or convertView when play 3 disables video. play
	 * 2, 4, 6, or 5 after the first play, means on demand (playType 1); any other case means live
	 * (playType 0).
	 */
	private View createMediaView(View convertView, ViewGroup parent, Program program, ThemeManager.AbsPosition absPosition) {
		boolean showVideo = true;
		int playType = 0;
		if (lineEntry.template != null && lineEntry.template.play != null) {
			if (lineEntry.template.play == 2 || lineEntry.template.play == 4 || lineEntry.template.play == 6 ||
					(lineEntry.template.play == 5 && !((MainActivity)getContext()).firstPlay)) {
				Log.d(TAG, "createMediaView play="+lineEntry.template.play+", "+lineEntry.title+", "+(program != null ? program.name : null));
				playType = 1;
			} else if (lineEntry.template.play == 3) {
				showVideo = false;
			}
		}
		Log.d(TAG, "createMediaView showVideo="+showVideo+", playType="+playType+", "+lineEntry.title+", "+(program != null ? program.name : null));
		if (showVideo) {
			playerAbsPosition = absPosition;
			View holderView;
			if (p1Live == null) {
				// The cell is inflated once. Corner radius and focus style come from the slot,
				// with the theme corner radius as the default.
				holderView = p1Live = LayoutInflater.from(getContext()).inflate(R.layout.portal_line_item_video, parent, false);
				initVideoView();
				float cornerR = getTheme().posterCornerRaiusDp;
				if (absPosition != null) {
					if (absPosition.cornerRadius != null)
						cornerR = absPosition.cornerRadius;
					if (absPosition.focusKey != null) {
						FocusConfig focusConfig = new FocusConfig(absPosition.focusKey);
	            		int posterIndex = 0;
						FocusConfig.setFocusConfigByFocusStyle(absPosition.focusStyle, focusConfig, 0, absPosition.focusKey, posterIndex);
						absPosition.displayFocusIcon = focusConfig.displayFocusIcon;
						holderView.setTag(R.id.tag_focus_type, focusConfig);
					}
				}
				if (cornerR > 0.0f) {
					if (absPosition != null) {
						((RoundRelativeLayout)holderView).clipOn = absPosition.marqueeType;
					}
					((RoundRelativeLayout)holderView).mCornerRadius = SysUtils.dp2px(cornerR);
				}
			} else {
				holderView = p1Live;
			}
			Log.d(TAG, "createMediaView lineEntry = "+lineEntry+", getText = "+(channel != null ? channel.getText()+"" : null)+", channel = "+channel);
			ImageView tag = (ImageView) holderView.findViewById(R.id.tag);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tag.getLayoutParams();
			lp.topMargin = StbApp.dp2px(getTheme().tagMargin);
			lp.rightMargin = lp.topMargin;
			// The live tag shows for live play, and for an on-demand program of type 3 with
			// ext_type 10.
			tag.setImageDrawable(playType == 0 || (program != null && program.type == 3 && program.ext_type == 10) ?
					StaticResources.tag_live : null);
			// On demand without a program only switches the helper's play type and leaves its
			// current program in place.
			if (playType == 1 && program == null) {
				videoPlayHelper.playType = 1;
			} else {
				videoPlayHelper.setVodProgram(playType, playType == 1 ? maybeToRelated(program) : null);
			}
			videoPlayHelper.playerAbsPosition = playerAbsPosition;
			// The helper is told about activation right away when the line is already active,
			// because onLineActive may have run before this view existed.
			if (isActive())
				videoPlayHelper.onLineActive(isActive);
			p1Live.setVisibility(View.VISIBLE);
			return p1Live;
		} else {
			if (p1Live != null)
				p1Live.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * For play 4 with a related_id, returns a stub type 2 program carrying the parsed id. Ids
	 * starting with "3" also set series_id. A non-numeric related_id makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public Program maybeToRelated(Program rawProgram) {
		if (lineConfig == null || lineConfig.template == null)
			return rawProgram;
		if (lineConfig.template.play == 4 && rawProgram != null && !TextUtils.isEmpty(rawProgram.related_id)) {
			Log.d(TAG, "maybeToRelated id "+rawProgram.related_id);
			Program p = new Program();
			p.type = 2;
			p.id = Long.parseLong(rawProgram.related_id);
			if (rawProgram.related_id.startsWith("3"))
				p.series_id = p.id;
			return p;
		}
		return rawProgram;
	}
	
	/**
	 * Assigns a new helper bound to p1Live unconditionally, so it replaces any helper already
	 * held. It then styles the info texts from the theme and applies the template's
	 * play_content_type layout.
	 */
	public void initVideoView() {
		videoPlayHelper = new LiveVideoPlayHelper(this, p1Live) {
			@Override
			public void onVideoPrepared() {
				super.onVideoPrepared();
				Log.d(TAG, "onVideoPrepared: isActive = "+VideoAbsLayoutLine.this.isActive);
				if (VideoAbsLayoutLine.this.isActive) {
					maybeSendFullscreenMsg();
				}
			}

			@Override
			public void onVodComplete() {
				Log.d(TAG, "initVideoView onVodComplete play_cycle = "+lineEntry.template.play_cycle);
				if (lineEntry.template.play_cycle != null && lineEntry.template.play_cycle == 2) {
					playNext();
				} else {
					super.onVodComplete();
				}
			}
		};
		liveHintVideo = (LinearLayout) p1Live.findViewById(R.id.live_video_bg);
		time = (TextView) p1Live.findViewById(tvkit.item.R.id.time);
		event = (TextView) p1Live.findViewById(R.id.event);
		channel = (TextView) p1Live.findViewById(R.id.channel);
		hint = (TextView) p1Live.findViewById(R.id.auto_to_live_hint);
		int MaxEmsCount = BusinessConfig.getExtIntOption("portal_video_hint_max_ems", 25);
		Log.d(TAG, "initVideoView maxEms  = " + MaxEmsCount);
		hint.setMaxEms(MaxEmsCount);
		ThemeManager.Theme theme = getTheme();
		if (theme != null) {
			ThemeManager.ImageItem hint_bg = theme.getImgFile("portal_video_hint_bg");
			Log.d(TAG, "initVideoView: hint_bg item = " + hint_bg);
			if (hint_bg != null) {
				ThemeManager.mainTheme.loadImage(liveHintVideo, hint_bg, ThemeManager.sImageFetcher);
			}
			Integer timeSize = theme.getTextSize("textSize_portal_video_time");
			if (time != null && timeSize != null) {
				time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeSize);
			}
			Integer eventSize = theme.getTextSize("textSize_portal_video_event");
			if (event != null && eventSize != null) {
				event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, eventSize);
			}
			Integer channelSize = theme.getTextSize("textSize_portal_video_channel");
			if (channel != null && channelSize != null) {
				channel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, channelSize);
			}
			Integer hinitSize = theme.getTextSize("textSize_portal_video_hint");
			if (hint != null && hinitSize != null) {
				hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hinitSize);
			}
		}
		time.setVisibility(View.VISIBLE);
		event.setVisibility(View.VISIBLE);
		channel.setVisibility(View.VISIBLE);
		event.setGravity(Gravity.LEFT);
		((View) event.getParent()).setVisibility(View.VISIBLE);
		if (lineEntry != null && lineEntry.template != null) {
			if (lineEntry.template.play != null && lineEntry.template.play != 3) {
				Log.d(TAG, "initVideoView play_content_type  = " + lineEntry.template.play_content_type + ", play_content = " + lineEntry.template.play_content);
				// Type 5 shows the channel only; type 6 shows event and time; type 7 shows one
				// line of time text with the configured hint text and bottom margin.
				if (lineEntry.template.play_content_type == 5) {
					channel.setVisibility(View.VISIBLE);
					event.setVisibility(View.INVISIBLE);
					time.setVisibility(View.INVISIBLE);
				} else if (lineEntry.template.play_content_type == 6) {
					// 节目名称 + 时间
					channel.setVisibility(View.GONE);
					event.setVisibility(View.VISIBLE);
					time.setVisibility(View.VISIBLE);
				} else if (lineEntry.template.play_content_type == 7) {
					liveHintVideo.setVisibility(View.VISIBLE);
					time.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams lp = time.getLayoutParams();
					int timeMaxEmsCount = BusinessConfig.getExtIntOption("portal_video_time_max_ems", 50);
					Log.d(TAG, "initVideoView timeMaxEms = "+timeMaxEmsCount);
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					time.setLayoutParams(lp);
					time.setLines(1);
					time.setMaxEms(timeMaxEmsCount);
					event.setVisibility(View.VISIBLE);
					channel.setVisibility(View.VISIBLE);
					int hintBottomMargin = BusinessConfig.getExtIntOption("portal_video_hint_margin_bottom", SysUtils.dp2px(5));
					String hint_text = BusinessConfig.getExtOption("portal_video_hint_text");
					Log.d(TAG, "initVideoView: hintText = " + hint_text + " ,hintMarginBottom = " + hintBottomMargin);
					hint.setText(hint_text);
					RelativeLayout.LayoutParams hint_lp = (RelativeLayout.LayoutParams) hint.getLayoutParams();
					hint_lp.bottomMargin = hintBottomMargin;
					hint.setLayoutParams(hint_lp);
				} else {
					// Other types use the fixed play_content text. "no" hides the info bar. Types
					// 3 and 4 put the text in the channel view, hidden with 25 ems when
					// full_screen is below 0 and otherwise shown with 12 ems. Any other type
					// centers the text in the event view, styled by the portal.play_content theme
					// button when present.
					if (!TextUtils.isEmpty(lineEntry.template.play_content)) {
						time.setVisibility(View.GONE);
						channel.setVisibility(View.GONE);
						if ("no".equalsIgnoreCase(lineEntry.template.play_content)) {
							((View) event.getParent()).setVisibility(View.GONE);
						} else if (lineEntry.template.play_content_type == 3 || lineEntry.template.play_content_type == 4) {
							if (lineEntry.template.full_screen < 0) {
								channel.setMaxEms(25);
								channel.setVisibility(View.GONE);
							} else {
								channel.setMaxEms(12);
								channel.setVisibility(View.VISIBLE);
							}
							channel.setText(lineEntry.template.play_content);
						} else {
							event.setText(lineEntry.template.play_content);
							event.setGravity(Gravity.CENTER_HORIZONTAL);
							ThemeManager.ButtonItem button = ThemeManager.getButton("portal.play_content");
							if (button != null) {
								button.focusable = false;
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) event.getLayoutParams();
								lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
								lp.weight = 0;
								View background = (View) event.getParent();
								ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) background.getLayoutParams();
								ThemeWidgetBuilder.setBgStyle(background, theme, button, 0.0f);
								mlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
								mlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								ThemeWidgetBuilder.setMargin(mlp, button.margin);
								ThemeWidgetBuilder.setTextStyle(theme, button, event);
							}
						}
					}
				}
				maybeShowVideoPlayContent();
			}
		}
	}

	/**
	 * Moves playback to the next program and does nothing while the line is inactive. It tries
	 * three sources in order: the link list, the subject program's list, and finally the next
	 * itemType 1000 cell in the layout.
	 */
	private void playNext() {
		if (!isActive)
			return;
		List<Program> programs = buildLinkList();
		Log.d(TAG, "playNext link list size  = " + programs.size());
		Program current = videoPlayHelper != null ? videoPlayHelper.rawProgram : null;
		if (lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play == 3) {
			Log.d(TAG, "playNext linkedCells size = "+linkedCells);
			// Poster mode cycles only when there is exactly one link target, and that target's
			// program counts as the current one.
			if (linkedCells.size() != 1 || programs.isEmpty())
				return;
			current = linkedCells.values().iterator().next();
		}
		if (!programs.isEmpty()) {
			int index = programs.indexOf(current);
			Log.d(TAG, "playNext current index =" + index);
			if (index != -1) {
				if (programs.size() > 1) {
					// Wraps around cyclically. With 3 programs and the current one at index 2, (2
					// + 1) % 3 selects index 0.
					Program next = programs.get((index + 1) % programs.size());
					View view = findViewForProgram(absAdapterLayout, next);
					Log.d(TAG, "playNext next view = " + view + ", program next = " + next + ", current = " + current);
					if (view != null) {
						ItemHolder nextHolder = (ItemHolder) view.getTag();
						bindLinkedCell(view, nextHolder.absPosition.cell.linkId, next, false);
						if (lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play == 3)
							view.requestFocus();
					} else if (videoPlayHelper != null) {
						videoPlayHelper.setVodProgram(1, next);
						videoPlayHelper.playerAbsPosition = playerAbsPosition;
					}
				}
				return;
			}
		}
		// Inside a subject, the next entry wraps to 0 past the end. For example, index 4 of 5
		// plays entry 0.
		if (videoPlayHelper != null && videoPlayHelper.subjectProgram != null) {
			int index = videoPlayHelper.subjectProgram.program_list.indexOf(current);
			if (index != -1) {
				int next = index + 1;
				int size = videoPlayHelper.subjectProgram.program_list.size();
				if (next >= size)
					next = 0;
				Log.d(TAG, "playNext subject next index = "+next+", size = "+size+", subject = "+videoPlayHelper.subjectProgram.name);
				if (next < size) {
					videoPlayHelper.playNextSubjectProgram(videoPlayHelper.subjectProgram.program_list.get(next));
					return;
				}
			}
		}
		// Falls back to the first itemType 1000 cell after activeView in the original order,
		// wrapping to the first such cell. If none exists, the program is cleared and the active
		// one reloaded.
		View first = null, next = null;
		boolean findCurrent = false;
		int count = absAdapterLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = absAdapterLayout.getChildByOriginIndex(i);
			if (v == activeView) {
				findCurrent = true;
			} else if (v.getTag() instanceof ItemHolder){
				ItemHolder holder = (ItemHolder) v.getTag();
				if (holder.absPosition != null && holder.absPosition.itemType == 1000) {
					if (findCurrent) {
						next = v;
						break;
					}
					if (first == null)
						first = v;
				}
			}
		}
		Log.d(TAG, "playNext next =" + next +", first = "+first);
		if (next == null)
			next = first;
		if (next != null) {
			next.requestFocus();
		} else {
			if (videoPlayHelper != null)
				videoPlayHelper.setVodProgram(1, null);
			loadActiveProgram();
		}
	}

	/**
	 * Depth-first search for the view whose holder data is this exact program instance (==);
	 * returns null if none is found.
	 */
	private View findViewForProgram(View v, Program program) {
		if (v.getTag() instanceof ItemHolder) {
			ItemHolder holder = (ItemHolder) v.getTag();
			if (holder.data == program)
				return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = vg.getChildAt(i);
				View searchChild = findViewForProgram(child, program);
				if (searchChild != null)
					return searchChild;
			}
		}
		return null;
	}

	/**
	 * Static, so it is shared by all lines. It turns false when the line matched by
	 * isWNTVLiveTypeDesign292 goes from active to inactive, and the fixed-program timer is sent
	 * only while it is still true.
	 */
	private static boolean sFistBoot = true;
	@Override
	public void onLineActive(boolean active) {
		boolean pre = isActive;
		if (pre && !active && lineEntry != null && isWNTVLiveTypeDesign292()) {
			sFistBoot = false;
		}
		Log.d(TAG, "onLineActive from " + pre + " to " + active +
				", idleState=" + contentIdleState + ", isFullScreenPlayer = " + isFullScreenPlayer + " - " + lineEntry +
				", sFistBoot = "+sFistBoot);
		// With the toggle on and after the first boot, a line that loses active state while
		// focused and while MainActivity is paused moves focus to the fixed program cell.
		if (focusItemIdxToggle == 1 && !sFistBoot && isWNTVLiveTypeDesign292()) {
			if (!active && pre && hasFocus()) {
				boolean paused = false;
				if (getContext() instanceof MainActivity) {
					paused = ((MainActivity) getContext()).paused; 
				}
				Log.d(TAG, "onLineActive false pause = " + paused);
				if (paused) {
					View target = findFixedProgramView();
					if (target != null) {
						boolean isFocused = target.requestFocus();
						Log.d(TAG, "onLineActive false focused = " + isFocused);
					}
				}
			}
		}
		boolean firstPlay = getContext() instanceof MainActivity && ((MainActivity)getContext()).firstPlay;
		Log.d(TAG, "onLineActive firstPlay="+firstPlay+" ,firstSelectedView="+firstSelectedView);
		// For play 5 after the first play, activation plays the first selected cell and makes it
		// active. Deactivating while focused returns focus to that cell.
		if (lineEntry.template != null && lineEntry.template.play !=null && lineEntry.template.play == 5 && firstSelectedView != null) {
			if (active && !firstPlay) {
				ItemHolder holder = (ItemHolder) firstSelectedView.getTag();
				Log.d(TAG, "onLineActive holder " + holder + ",program:" + holder.data);
				videoPlayHelper.setVodProgram(1, holder.data);
				if (activeView != null)
					activeView.setSelected(false);
				activeView = firstSelectedView;
			} else if (!active && pre && hasFocus()) {
				firstSelectedView.requestFocus();
			}
		}  
		super.onLineActive(active);
		// The embedded helper is notified only while its video cell is visible.
		if (p1Live != null && p1Live.getVisibility() == View.VISIBLE)
			videoPlayHelper.onLineActive(active);
		specialMediaHolder.onLineActive(active);
		if (activeView != null)
			activeView.setSelected(active);
		togglePortalContent(true);
		if (shadow != null)
			Log.d(TAG, "shadow alpha = " +shadow.getAlpha());
		// On deactivation all three messages are cancelled. A line that was active hides its frame
		// and restores the background. A full-screen helper is dropped, and a new one is made on
		// the next activation.
		if (!active) {
			uiHandler.removeMessages(MSG_NEXT_MEDIA);
			uiHandler.removeMessages(MSG_FULLSCREEN);
			uiHandler.removeMessages(MSG_PLAY_FIXED_MEDIA);
			if (pre) {
				if (videoFrame != null)
					videoFrame.setVisibility(View.GONE);
				showBgImg();
			}
			if (videoPlayHelper != null && isFullScreenPlayer) {
				videoPlayHelper.onLineActive(false);
				videoPlayHelper = null;
			}
			if (lineConfig != null && lineConfig.panel != null && lineConfig.panel.playId != null) {
				View linkedView = findLinkedView(this, lineConfig.panel.playId);
				int templatePlay = -1;
				if(lineEntry != null && lineEntry.template != null && lineEntry.template.play != null) {
					templatePlay = lineEntry.template.play;
				}
				Log.d(TAG, "onLineActive false templatePlay = " +templatePlay + ", playId = " +lineConfig.panel.playId + ", linkedView =  "+
						linkedView +  ", p1Live =  "+ p1Live);
				// For play 1 or 2, the stored program of the video target is removed, so that the
				// next bind loads it again.
				if (p1Live != null && linkedView == p1Live && (templatePlay == 1 || templatePlay == 2)) {
					Program targetP = linkedCells.remove(lineConfig.panel.playId);
					Log.d(TAG, "onLineActive false remove " + (targetP != null ? ("name = " + targetP.name) : ""));
				}
			}
		} else {
			// On activation a full-screen line recreates its helper and reads the program for link
			// "0".
			if (isFullScreenPlayer) {
				videoFrame.setVisibility(View.VISIBLE);
				prepareVideoPlayHelper();
				Program program = getLinkedCellData("0");
				boolean done = false; // done in absAdapterLayout's runnable
				// A different program shared in PortalSharedStates is resumed. It plays at once,
				// the adapter offset moves to it, and after layout the program's view takes focus
				// or binds its link without focus. isResumingProgram blocks other loads until that
				// runnable ends.
				if (PortalSharedStates.playingProgram != null && 
						PortalSharedStates.playingProgram != program) {
					Program target = PortalSharedStates.playingProgram;
					Log.d(TAG, "try to resume last playingProgram " + target.name);
					if (absAdapterLayout != null) {
						MyAdapter adapter = (MyAdapter) absAdapterLayout.getAdapter();
						if (adapter != null && adapter.focusableSize > 0) {
							loadFullScreenData(target);
							done = true;
							isResumingProgram = true;
							final Program finalTarget = target;
							int offset = adapter.setOffsetForItem(target);
							Log.d(TAG, "playingProgram offset = " + offset);
							absAdapterLayout.post(() -> {
								View view = findViewForProgram(absAdapterLayout, finalTarget);
								Log.d(TAG, "playingProgram view = " + view);
								if (view != null) {
									if (view.hasFocus()) {
										Log.d(TAG, "playingProgram load focus program");
									} else {
										boolean hasFocus = absAdapterLayout.hasFocus();
										Log.d(TAG, "playingProgram hasFocus = " + hasFocus);
										if (hasFocus) {
											view.requestFocus();
										} else {
											ItemHolder holder = (ItemHolder) view.getTag();
											bindLinkedCell(view, holder.absPosition.cell.linkId, finalTarget, false);
										}
									}
								}
								Log.d(TAG, "playingProgram end ");
								isResumingProgram = false;
							});
						}
					}
				}
				// The shared program is used at most once, whether it was resumed or not.
				PortalSharedStates.playingProgram = null;
				if (!done) {
					loadFullScreenData(program);
					maybeScheduleNextMediaImg();
				}
			} else {
				maybeScheduleNextMediaImg();
				maybeSendPlayFixedProgramMsg();
			}
		}
		Log.d(TAG, "onLineActive end");
	}

	/**
	 * Schedules the image cycle only for poster mode with exactly one link target and a positive
	 * show time.
	 */
	private void maybeScheduleNextMediaImg() {
		if (linkedCells.size() == 1 && lineEntry.template != null && lineEntry.template.play != null && lineEntry.template.play == 3 &&
				lineEntry.template.img_cycle_show_time > 0) {
			Log.d(TAG, "schedule next media image in "+lineEntry.template.img_cycle_show_time);
			uiHandler.removeMessages(MSG_NEXT_MEDIA);
			uiHandler.sendEmptyMessageDelayed(MSG_NEXT_MEDIA, lineEntry.template.img_cycle_show_time * 1000L);
		}
	}
	
	/**
	 * Returns early while a resume is pending. It expects videoPlayHelper to be set. Poster mode
	 * stops the video and loads a poster sized for the mapped "1920x1080" key into the background.
	 * Other modes play the program, or its related stub.
	 */
	public void loadFullScreenData(Program program) {
		if (isResumingProgram) {
			Log.d(TAG, "loadFullScreenData skipped for isResumingProgram");
			return;
		}
		if (program != null && lineEntry.template != null) {
			Log.d(TAG, "loadFullScreenData play = " + lineEntry.template.play +
					", name = " + program.name + " - " + program);
			if (lineEntry.template.play == null || lineEntry.template.play == 3) {
				videoPlayHelper.setVodProgram(1, null);
				String follows = "1920x1080";
				follows = PosterSizeConfig.map(follows);
				String posterUrlForFS = ItemHolder.getPosterUrl("0", program, isLivePosterLine(), false, follows);
				if (!TextUtils.isEmpty(posterUrlForFS)) {
					if (getContext() instanceof MainActivity) {
						MainActivity activity = (MainActivity) getContext();
						activity.pendingCurrentUrl = null;
						// Marks MainActivity's pending image as handled, because this poster now
						// fills the background.
						activity.linePwImageLoaded = true;
					}
					imgFetcher.loadDrawable(posterUrlForFS, bgImgView);
					needResetBgImg = true;
				}
			} else {
				videoPlayHelper.setVodProgram(1, maybeToRelated(program));
				videoPlayHelper.playerAbsPosition = playerAbsPosition;
				videoPlayHelper.onLineActive(true);
				checkPlayingMedia(program);
			}
		}
	}

	/**
	 * Uses _last_play_id when set, otherwise the id. If that media is already playing, the
	 * background is hidden at once instead of waiting for onVideoPrepared.
	 */
	protected void checkPlayingMedia(Program program) {
		String id;
		if (!TextUtils.isEmpty(program._last_play_id))
			id = program._last_play_id;
		else
			id = program.id + "";
		Log.d(TAG, "loadFullScreenData check playing id " + id);
		if (HostActivity.isPlayingMediaId(id, false, false) && isFullScreenPlayer) {
			Log.d(TAG, "loadFullScreenData hide bg immediately contentVisible = "+contentVisible);
			bgImgView.setAlpha(0.0f);
			videoPlayHelper.videoDefaultImageView.setVisibility(View.GONE);
			if (contentVisible)
				shadow.setAlpha(1.0f);
		}
	}

	@Override
	public void setContentIdleState(int state) {
		Log.d(TAG, "setContentIdleState state="+state+", active="+isActive);
		super.setContentIdleState(state);
		if ((isFullScreenPlayer || (p1Live != null && p1Live.getVisibility() == View.VISIBLE)) && videoPlayHelper != null) {
			videoPlayHelper.setPortalIdleState(state);
		}
		focusItemIdxToggle = BusinessConfig.getExtIntOption("focus.item.idx.toggle", 0);
		Log.d(TAG, "setContentIdleState end focusItemIdxToggle = " + focusItemIdxToggle);
	}

	@Override
	public void updateChannelInfo(Channel channelInfo) {
		Log.d(TAG, "updateChannelInfo: ");
		if (channelInfo  == null || channel == null) {
			return;
		}
		if (lineEntry != null && lineEntry.template != null && lineEntry.template.play !=null && lineEntry.template.play != 3) {
			if (!TextUtils.isEmpty(lineEntry.template.play_content) || lineEntry.template.play_content_type == 1) {
				if (lineEntry.template.play_content_type == 3) {
					event.setText(channelInfo.chnl_name);
					channel.setText(lineEntry.template.play_content);
				} else if (lineEntry.template.play_content_type == 4) {
					event.setText(channelInfo.chnl_num + "   "+ channelInfo.chnl_name);
					channel.setText(lineEntry.template.play_content);
				}
				return;
			} else if (lineEntry.template.play_content_type == 7) {
				Log.d(TAG, "updateChannelInfo: event_list = " + channelInfo.event_list);
				String eventText = channelInfo.chnl_name;
				if (channelInfo.event_list != null && !channelInfo.event_list.isEmpty()) {
					Log.d(TAG, "updateChannelInfo: setText for content_type=7 ");
					EventLite event = channelInfo.event_list.get(0);
					Log.d(TAG, "updateChannelInfo: start_time = " + event.start_time
							+ " ,end_time = " + event.end_time);
					// Event times are in seconds and are multiplied by 1000 for Date. The line
					// reads: name, " | ", start "HH:mm", a dash, end "HH:mm", three spaces, event
					// name.
					eventText = channelInfo.chnl_name + " | " + FMT_HM.format(new Date(event.start_time * 1000L))
							+ "—" + FMT_HM.format(new Date(event.end_time * 1000L))
							+ "   " + event.event_name;
				}
				Log.d(TAG, "updateChannelInfo eventText = " + eventText);
				time.setText(eventText);
				event.setText(null);
				channel.setText(null);
				return;
			}
		}
		// Default layout: channel name, first event name, and start and end times on two lines;
		// with no events, both event and time are cleared.
		channel.setText(channelInfo.chnl_name);
		if (channelInfo.event_list != null && channelInfo.event_list.size() > 0) {
			EventLite event = channelInfo.event_list.get(0);
			VideoAbsLayoutLine.this.event.setText(event.event_name);
			time.setText(FMT_HM.format(new Date(event.start_time * 1000L)) + "\n" + FMT_HM.format(new Date(event.end_time * 1000L)));
		} else {
			VideoAbsLayoutLine.this.event.setText(null);
			time.setText(null);
		}
	}

	/**
	 * 24-hour hours and minutes, using the default locale and time zone; used only from
	 * main-thread callbacks.
	 */
	SimpleDateFormat FMT_HM = new SimpleDateFormat("HH:mm");

	@Override
	public void updateDvbChannelInfo(AbsChannel channel) {
		if (channel == null || this.channel == null) {
			return;
		}
		if (lineEntry != null && lineEntry.template != null && lineEntry.template.play != null &&
				lineEntry.template.play != null && lineEntry.template.play != 3 &&
				!TextUtils.isEmpty(lineEntry.template.play_content)) {
			if (lineEntry.template.play_content_type == 3) {
				event.setText(channel.getChannelName());
				this.channel.setText(lineEntry.template.play_content);
			} else if (lineEntry.template.play_content_type == 4) {
				event.setText(channel.getChannelNumber() + "   " +channel.getChannelName());
				this.channel.setText(lineEntry.template.play_content);
			}
			return;
		}
		this.channel.setText(channel.getChannelName());
		event.setText("");
		time.setText("");
	}

	/**
	 * For play 5, set once in getView to the first itemType 1000 cell whose id matches the
	 * portal_home_channel option, or to the first one when the option is empty.
	 */
	private View firstSelectedView;
	
	/**
	 * Retypes the slots from their program types and picks the first focus. The changes persist on
	 * the shared AbsPosition objects in lineConfig, so they carry into later calls.
	 */
	private void maybeUpdateItemTypeAndFirstFocusIndex(List<Program> nList, ThemeManager.PortalLine lineConfig) {
		ProgramAdapter.AdapterHost adapterHost = getHost();
		if (nList == null || adapterHost == null || lineConfig == null || lineConfig.childPositions == null || lineEntry == null) {
			Log.d(TAG, "maybeUpdateItemTypeAndFirstFocusIndex ignore");
			return;
		}
		int focus = 0;
		Log.d(TAG, "maybeUpdateItemTypeAndFirstFocusIndex before firstFocusIndex = " + lineConfig.firstFocusIndex +
				", title=" + lineEntry.title + ",type = " + lineEntry.type);
		// focus is a 1-based count over the eligible slots (any type except 10 and 13). For
		// example, focus_item_idx 2 selects the second eligible slot.
		if (lineEntry.parent != null && lineEntry.parent.label != null &&
				lineEntry.parent.label.focus_item_idx >= 1) {
			focus = lineEntry.parent.label.focus_item_idx;
		}
		if (focusItemIdxToggle == 1 && !sFistBoot && isWNTVLiveTypeDesign292()) {
			focus = findProgramIndex(nList, adapterHost);
			Log.d(TAG, "maybeUpdateItemTypeAndFirstFocusIndex focus = " + focus + ", title=" + lineEntry.title +  ",type = " + lineEntry.type);
		}
		for (int i = 0; i < nList.size(); i++) {
			ThemeManager.AbsPosition absPosition = adapterHost.getChildAbsPosition(i);
			if (absPosition != null && absPosition.itemType != 10 && absPosition.itemType != 13) {
				Program program = nList.get(i);
				if (program != null) {
					if (absPosition.adidIndex == -1) {
						Log.d(TAG, "before adjust itemType = " + absPosition.itemType + ", type = " + program.type +
								", name = " + program.name + ", mode = " + absPosition.mode + ", title=" + lineEntry.title);
						// With adidIndex -1, a type 1 program makes the slot itemType 1000, with
						// mode at least 1000. A type 3 program makes it 1003 with mode cleared.
						if (program.type == 1) {
							absPosition.itemType = 1000;
							if (absPosition.mode == null || absPosition.mode < 1000)
								absPosition.mode(1000);
						} else if (program.type == 3) {
							absPosition.itemType = 1003;
							absPosition.mode = null;
						}
						Log.d(TAG, "after adjust itemType = " + absPosition.itemType + ", name = " + program.name + ", mode = " + absPosition.mode);
					} else if (absPosition.adidIndex == -2) {
						Log.d(TAG, "before adjust itemType = " + absPosition.itemType + ", type = " + program.type +
								", title=" + lineEntry.title + (absPosition.cell != null ? (", linkId = " + absPosition.cell.linkId) : " absPosition.cell is null"));
						// With adidIndex -2 and a type 3 program, the cell is deep-copied through
						// gson before its linkId is cleared, so the original cell object keeps its
						// link.
						if (program.type == 3 && absPosition.cell != null && absPosition.cell.linkId != null) {
							String cellString = HomedDataManager.gson.toJson(absPosition.cell);
							RespUsedLayout.Cell cell = HomedDataManager.gson.fromJson(cellString, RespUsedLayout.Cell.class);
							absPosition.cell = cell;
							absPosition.cell.linkId = null;
							Log.d(TAG, "after adjust itemType = " + absPosition.itemType + ", type = " + program.type +
									", title=" + lineEntry.title + ", linkId = " + absPosition.cell.linkId + ", cellString = " + cellString);
						}
					}
				}
				// Counts down on every eligible slot, including empty ones, and acts only when it
				// reaches exactly 0. A selected itemType 1000 slot becomes the active position,
				// and first focus goes to the media position.
				focus--;
				if (focus == 0) {
					Log.d(TAG, "after adjust itemType = " + absPosition.itemType + ", i = " + i);
					if (absPosition.itemType == 1000) {
						activeViewPosition = i;
						lineConfig.firstFocusIndex = lineConfig.mediaPosition;
					} else {
						lineConfig.firstFocusIndex = i;
						activeViewPosition = -1;
					}
				}
			}
		}
		Log.d(TAG, "maybeUpdateItemTypeAndFirstFocusIndex after firstFocusIndex = " + lineConfig.firstFocusIndex +
				", title=" + lineEntry.title + ",type = " + lineEntry.type);
	}

	/**
	 * Returns the 1-based count of non-null programs in eligible slots, up to and including the
	 * first program with one of the two fixed original_ids, or 0 when none matches.
	 */
	private int findProgramIndex(List<Program> nList, ProgramAdapter.AdapterHost adapterHost) {
		int focus = 0;

		for (int i = 0; i < nList.size(); i++) {
			ThemeManager.AbsPosition absPosition = adapterHost.getChildAbsPosition(i);
			if (absPosition == null || absPosition.itemType == 10 || absPosition.itemType == 13)
				continue;

			Program program = nList.get(i);
			Log.d(TAG, "findProgramIndex " + (program != null ? (", name = " + program.name + ", original_id = " + program.original_id) : "")
					+ ", title=" + lineEntry.title + ",type = " + lineEntry.type);
			if (program != null) {
				focus++;
				if (TextUtils.equals(program.original_id, "10000017") || TextUtils.equals(program.original_id, "V20000001")) {
					return focus;
				}
			}
		}

		return 0;
	}

	/**
	 * The delay in seconds comes from an option. For example, 3 gives 3000 ms. The message is sent
	 * only during the first boot of the line matched by isWNTVLiveTypeDesign292.
	 */
	private void maybeSendPlayFixedProgramMsg() {
		int playFixedProgram = BusinessConfig.getExtIntOption("play.fixed.program.delay.time", 0);
		Log.d(TAG, "maybeSendPlayFixedProgramMsg focusItemIdxToggle = " + focusItemIdxToggle +
				", delayTime = " + playFixedProgram  + ", sFistBoot = " + sFistBoot + ", title = " + lineEntry.title   + (lineEntry.parent != null && lineEntry.parent.label != null ? ("original_id = " + lineEntry.parent.label.original_id) : "parent or label is null"));
		if (playFixedProgram > 0 && sFistBoot && isWNTVLiveTypeDesign292()				) {
			uiHandler.removeMessages(MSG_PLAY_FIXED_MEDIA);
			uiHandler.sendEmptyMessageDelayed(MSG_PLAY_FIXED_MEDIA, playFixedProgram * 1000L);
		}
	}

	/**
	 * Makes the fixed program cell active and plays it, unless the line became inactive before the
	 * message arrived.
	 */
	private void playFixedPrograms() {
		Log.d(TAG, "playFixedPrograms " + lineEntry + ", isActive = "+isActive);
		if (!isActive)
			return;
		View target = findFixedProgramView();
		Log.d(TAG, "playFixedPrograms " + lineEntry + ", next = " + target);
		if (target != null) {
			changeActiveView(target);
			loadActiveProgram();
		}
	}

	/**
	 * Returns the first itemType 1000 child, in the original order, whose program has one of the
	 * two fixed original_ids, or null.
	 */
	private View findFixedProgramView() {
		int count = absAdapterLayout.getChildCount();
		View target = null;
		for (int i = 0; i < count; i++) {
			View next = absAdapterLayout.getChildByOriginIndex(i);
			if (next.getTag() instanceof ItemHolder) {
				ItemHolder holder = (ItemHolder) next.getTag();
				if (holder.absPosition != null && holder.absPosition.itemType == 1000
						&& holder.data != null && (TextUtils.equals(holder.data.original_id, "10000017") ||
						TextUtils.equals(holder.data.original_id, "V20000001"))) {
					target = next;
					break;
				}
			}
		}
		Log.d(TAG, "findFixedProgramView " + lineEntry + ", target = " + target);
		return target;
	}

	/**
	 * True only for a line of type 392 whose parent label original_id equals the fixed string.
	 */
	private boolean isWNTVLiveTypeDesign292() {
		return lineEntry != null && lineEntry.parent != null && lineEntry.parent.label != null &&
				TextUtils.equals("wncatv3.0zb", lineEntry.parent.label.original_id) && lineEntry.type == 392;
	}

	/**
	 * Adapter that adds the video cell, the special views, the focus styling and the linked-cell
	 * binding on top of ProgramAbsAdapter.
	 */
	class MyAdapter extends ProgramAbsAdapter {

		public MyAdapter(ImageFetcher imgFetcher, ProgramAdapter.AdapterHost adapterHost, List<Program> list) {
			super(imgFetcher, adapterHost, list);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (lineConfig == null)
				return super.getView(position, convertView, parent);
			ThemeManager.AbsPosition absPosition = adapterHost.getChildAbsPosition(position);
			Program program = getItem(position);
			// A regular slot, or a slot in a mode without video, must not reuse the video cell.
			// p1Live is also set to null, so createMediaView inflates a new one later.
			if ((position != lineConfig.mediaPosition && !lineConfig.isVideoCell(absPosition)) ||
					(lineConfig.mediaType != 0 && lineEntry.template != null && (lineEntry.template.play == null || lineEntry.template.play == 3))) {
				if (p1Live != null && convertView == p1Live) {
					convertView = null;
					p1Live = null;
				}
			} else {
				// A dataLink video slot without data takes the program of the first slot whose
				// linkId points at this cell's id.
				if (absPosition.cell != null && absPosition.cell.dataLink == 1 && program == null) {
					for (int i = 0; i < getCount(); i++) {
						ThemeManager.AbsPosition p = adapterHost.getChildAbsPosition(i);
						if (p != null && p.cell != null && !TextUtils.isEmpty(p.cell.linkId) &&
								p.cell.linkId.equals(absPosition.cell.id)) {
							program = getItem(i);
							break;
						}
					}
					Log.d(TAG, "find program linked to cell " + absPosition.cell.id + ", program = " + program);
				}
				View v = createMediaView(convertView, parent, program, absPosition);
				if (v != null) {
					// The cell id tag lets findLinkedView find the video cell as a link target.
					if (absPosition.cell != null)
						v.setTag(R.id.tag_cell_id, absPosition.cell.id);
					convertView = v;
				}
				if (p1Live != null && convertView == p1Live && p1Live.getVisibility() == View.GONE) {
					convertView = null;
					p1Live = null;
				}
			}
			LayoutTemplate.ItemConfig itemConfig = null;
			if (absPosition != null && absPosition.cell != null && lineEntry.template != null) {
				itemConfig = lineEntry.template.getCellConfig(absPosition);
				// Cells whose config sets slideshow switch between 0 and 20004, so a config change
				// in either direction is picked up on rebind.
				if (absPosition.itemType == 0 || absPosition.itemType == 20004) {
					absPosition.itemType = itemConfig != null && itemConfig.slideshow > 0 ? 20004 : 0;
				}
			}
			// These item types get a view from specialMediaHolder. Any nonzero type with no
			// program also goes there.
			if (absPosition != null && 
					(absPosition.itemType == 4 || 
					absPosition.itemType == 6 || 
					absPosition.itemType == 7 || 
					absPosition.itemType == 8 || 
					absPosition.itemType == 9 || 
					(absPosition.itemType != 0 && program == null) || 
					(absPosition.itemType == 11 && lineEntry.template.slideshowtime > 0) ||
					absPosition.itemType == 12 || 
					(absPosition.itemType == 10000 && program.updatetype == 14) || 
					absPosition.itemType == 20003 ||
					absPosition.itemType == 20001 ||
					absPosition.itemType == 20004 ||
					absPosition.itemType == 20006 ||
					absPosition.itemType == 20005 && program.type == 21 ||
					(absPosition.itemType >= 1001 && absPosition.itemType < 2000) ||
					absPosition.itemType == 1000 && absPosition.mode != null && absPosition.mode >= 1000)) {
					View v0 = convertView;
					convertView = specialMediaHolder.getView(adapterHost, position, absPosition, convertView, parent, getTheme(), program);
					// Special views that have no cell and stay focusable get a FocusConfig: the
					// slot's focus key, or the default rect, zoomed by the theme.
					if (convertView != null && absPosition.cell == null && convertView.isFocusable() &&
							!(convertView instanceof IconTextView) && !(convertView instanceof SpecialMediaHolder.ICellView)) {
						convertView.setFocusable(itemFocusable);
						if (itemFocusable) {
							FocusConfig focusConfig;
							float cornerR = getTheme().posterCornerRaiusDp;
							if (absPosition.cornerRadius != null)
								cornerR = absPosition.cornerRadius;
							if (absPosition.focusKey != null) {
								focusConfig = new FocusConfig(absPosition.focusKey).zoom(
										adapterHost.getTheme().posterFocusZoom);
								FocusConfig.setFocusConfigByFocusStyle(absPosition.focusStyle, focusConfig, adapterHost.getTheme().posterFocusZoom, absPosition.focusKey, 0);
							} else {
								focusConfig = new FocusConfig(R.drawable
										.portal_focus_rect).zoom(
										adapterHost.getTheme().posterFocusZoom);
								FocusConfig.setFocusConfigByFocusStyle(absPosition.focusStyle, focusConfig, adapterHost.getTheme().posterFocusZoom, null, R.drawable.portal_focus_rect);
								Log.d(TAG, "title = " + lineEntry.title + (program != null ? (", name = " + program.name) : ", program is null") + ", config = " + focusConfig);
							}
							absPosition.displayFocusIcon = focusConfig.displayFocusIcon;
							convertView.setTag(R.id.tag_focus_type, focusConfig);
							FocusConfig fConfig = (FocusConfig) convertView.getTag(R.id.tag_focus_type);
							// Without a slot focus style, the zoom is halved for slots wider than
							// 500. A match in sPosterZoomFactor then scales the theme zoom. For
							// example, imgKey "a|b" tries "a", then "b".
							if (fConfig != null && TextUtils.isEmpty(absPosition.focusStyle)) { // 焦点样式优先，主题次之
								if (absPosition.width > 500) {
									fConfig.zoom = getTheme().posterFocusZoom / 2f;
								}
								String imgKey = adapterHost.getImgKey(position);
								if (imgKey != null) {
									String[] keyApg = imgKey.split("\\|");
									if (BusinessConfig.sPosterZoomFactor != null) {
										for (String key : keyApg) {
											Float zoom = BusinessConfig.sPosterZoomFactor.get(key);
											if (zoom != null) {
												fConfig.zoom = adapterHost.getTheme().posterFocusZoom * zoom;
												break;
											}
										}
									}
								}
							}
							if (cornerR > 0) {
								if (convertView instanceof RoundRelativeLayout) {
									((RoundRelativeLayout) convertView).mCornerRadius = SysUtils.dp2px(cornerR);
								} else if (convertView instanceof HomedProgramView) {
									((HomedProgramView) convertView).mCornerRadius = SysUtils.dp2px(cornerR);
								}
							}
						}
					}
					// If specialMediaHolder returned no view, the original convertView goes to the
					// base adapter.
					if (convertView == null)
						convertView = v0;
			}
			View v = super.getView(position, convertView, parent);
			if (lineConfig.mediaPosition == position && lineConfig.mediaType > 0) {
				mediaView = v;
			} else if (absPosition != null && absPosition.itemType == 1000) {
				if (v instanceof HomedProgramView) {
					((HomedProgramView)v).setNameColor(ResUtils.getColorList(getTheme()
							.posterTextFocusColor, getTheme().primaryTextHighlightColor, getTheme().primaryTextColor));
				}
				if (activeView == null || activeViewPosition == position) {
					Log.d(TAG, "set activeView position = " +position);
					if (activeView != null)
						activeView.setSelected(false);
					if (lineEntry.template != null && lineEntry.template.play != null &&
							lineEntry.template.play == 5) {
						String homeChn = BusinessConfig.getExtOption("portal_home_channel");
						ItemHolder holder = (ItemHolder) v.getTag();
						Log.d(TAG, "set activeView homeChn = "+homeChn+",holder = "+holder.data);
						if (firstSelectedView == null) {
							if (TextUtils.isEmpty(homeChn) || holder.data == null ||
									TextUtils.equals(homeChn, holder.data.id + "")) {
								firstSelectedView = v;
							}
						}
						if (!((MainActivity)getContext()).firstPlay && firstSelectedView != null) {
							activeView = v;
							activeView.setSelected(isActive);
						}
					} else {
						activeView = v;
						activeView.setSelected(isActive);
					}
				}
			}
			// Cell config overrides: medianame, focus (only with a program when focus is 1) and
			// redirect_url.
			if (itemConfig != null) {
				if (v instanceof HomedProgramView) {
					HomedProgramView hv = (HomedProgramView) v;
					if (itemConfig.medianame != -1) {
						hv.setMedianame(itemConfig.medianame);
						if (absPosition.mode == null && absPosition.nameHeight != null && absPosition.nameHeight == 0)
							hv.setNameOnPoster(itemConfig.medianame > 0, 0);
					} else {
						hv.medianame = null;
					}
				}
				if (itemConfig.focus != -1)
					v.setFocusable(itemConfig.focus == 1 && program != null);
				if (absPosition.cell != null)
					absPosition.cell.redirect_url = itemConfig.redirect_url;
				if (program == null) {
					Log.d(TAG, "HPV null data focusable=" + v.isFocusable() + ", v=" + v);
				}
			} else if (program == null) {
				if (v instanceof HomedProgramView) {
					v.setFocusable(false);
					Log.d(TAG, "HPV null data focusable = " + v.isFocusable() + ", position = " + position + ", " + absPosition);
				}
			}
			if (absPosition != null && absPosition.cell != null) {
				v.setTag(R.id.tag_cell_id, absPosition.cell.id);
				// A source cell binds its target when the target is empty or already holds this
				// program, forcing a refresh in the second case. It is skipped for the video
				// target under play 1 or 2.
				if (!TextUtils.isEmpty(absPosition.cell.linkId) && !(v instanceof BaseSubjectContainer)) {
					Program p = getLinkedCellData(absPosition.cell.linkId);
					if ((p == null || p == program)) {
						Log.d(TAG, "getView bindlinkedCell from=" + absPosition.cell.id + " to " + absPosition.cell.linkId);
						View linkedView = findLinkedView(VideoAbsLayoutLine.this, absPosition.cell.linkId);
						int templatePlay = -1;
						if(lineEntry != null && lineEntry.template != null && lineEntry.template.play != null) {
							templatePlay = lineEntry.template.play;
						}
						Log.d(TAG, "getView templatePlay = "+templatePlay  +" - " +(linkedView == p1Live)
								+ ", linkedView =  "+ linkedView
								+ ", p1Live =  "+ p1Live);
						if (p1Live == null || linkedView != p1Live || (templatePlay != 1 && templatePlay != 2))
							bindLinkedCell(v, absPosition.cell.linkId, program, p == program);
					}
				}
			}
			// An itemType 13 view becomes the layout that loadActiveProgram keeps bound to the
			// active program.
			if (absPosition != null && absPosition.itemType == 13) {
				if (v instanceof BaseMediaLayout)
					activeLinkView = (BaseMediaLayout) v;
			}
			return v;
		}
		
	}

}
