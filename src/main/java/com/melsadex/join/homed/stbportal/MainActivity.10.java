package com.melsadex.join.homed.stbportal;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.util.KeySequenceDetector;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.ProgramTypeGroup;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends ClientActivity implements View.OnClickListener,
		BaseVoiceControlFragment.IDynamicVoiceCommands,
		SharedDvbPlayerHolder.ISharedDvbPlayerHolder,
		BaseTreeNavMediaDataSource.ITreeNavMediaCallback {

	final static String TAG = MainActivity.class.getSimpleName() + "_portal";

	public static class PortalTreeItem extends BaseTreeItem {
		public String getTitleImgUrl() {
			return null;
		}

		public String getBgImgUrl() {
			return null;
		}

		public String contentFragmentCls;
		public ProgramType programType;
	}

	public ImageFetcher imgFetcher;
	protected BaseTreeNavMediaDataSource mUniDS;
	public BgImgView bgImgView;
	public List<MenuEntry> menuList;
	public MenuEntry currentMenuEntry;
	public boolean isDefaultHome = true;
	public long rootLabel;
	public List<String> childLabelIds;
	public KeySequenceDetector mKeySeqDetector;
	public ViewPager2 contentLayout;
	public String lastBgUrl;
	ThemeManager.Theme lastTheme;

	SelectorRelativeLayout rootLayout;
	public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

	TextPaint titlePaint;
	private List<MenuEntry> generateMenuList(ProgramType root) {
		Log.d(TAG, "generateMenuList currentTheme = " + currentTheme.id
				+ ", portalMaxL1Labels = " + currentTheme.portalMaxL1Labels);
		Log.d(TAG, "generateMenuList sPortalMaxLabelPosition = " + BusinessConfig.sPortalMaxLabelPosition + ", sPortalMinLabelPosition" + BusinessConfig.sPortalMinLabelPosition);
		Log.d(TAG, "generateMenuList isDefaultHome = " + isDefaultHome + ", rootLabel = " + rootLabel );
		List<MenuEntry> out = new ArrayList<>();
		// The tree data source takes priority. It is skipped only when root is offline and option
		// 1 is set. When root is null and mUniDS is set, this branch is always taken.
		if (mUniDS != null && (root == null || !root._isOffline_ || mUniDS.getOption(1) == null)) {
			for (BaseTreeItem item : mUniDS.mTreeItemList) {
				Log.d(TAG, "BaseTreeItem item.id=" + item.id);
				MenuEntry me;
				if (item instanceof PortalTreeItem) {
					PortalTreeItem pti = (PortalTreeItem) item;
					if (pti.programType == null) {
						Log.d(TAG, "portalTreeItem.programType  == null ,item.id=" + item.id);
						me = new MenuEntry(pti.name, pti.type);
						me.id = item.id;
					} else {
						// Tree items whose label position is not valid are left out entirely.
						if (!PortalConfig.isLabelPositionValid(pti.programType.labelPosition)) {
							Log.d(TAG, "ignore ProgramType " + pti.programType.name + ", lp=" + pti.programType.labelPosition);
							continue;
						}
						me = new MenuEntry(pti.programType);
					}
					me.fragmentCls = pti.contentFragmentCls;
					me.portalTreeItem = pti;
				} else {
					Log.d(TAG, "item not PortalTreeItem item.id=" + item.id);
					me = new MenuEntry(item.name, item.type);
					me.id = item.id;
				}
				me.setTag(null, item);

				out.add(calcWidth(me));
			}
			return out;
		}
		// Without tree data, a playlist account on the default home gets a single Playlist entry
		// (type 7) and nothing else.
		if (isDefaultHome && PlaylistManager.isPlaylistAccount()) {
			out.add(calcWidth(new MenuEntry("Playlist", 7)));
			return out;
		}
		List<ProgramType> more = new ArrayList<>();
		List<ProgramType> children;
		if (root.children == null) {
			children = new ArrayList<>();
		} else {
			children = new ArrayList<>(root.children);
		}
		if (isDefaultHome) {
			ThemeManager.PortalColumnConfig mytv = ThemeManager.mainTheme.getColumnConfig("mytv");
			// This fixed first entry (type 1) is shown unless the mytv column config disables it.
			if (mytv == null || !mytv.disabled) {
				out.add(calcWidth(new MenuEntry("\u6211\u7684\u7535\u89c6", 1)));
			}
			if (BusinessConfig.sPortalFixedMenus != null)
			children.addAll(BusinessConfig.sPortalFixedMenus);
			if (BusinessConfig.getExtNumOption("portal.label.sort", 1).intValue() == 1) {
				Collections.sort(children, new Comparator<ProgramType>() {
					@Override
					public int compare(ProgramType pt1, ProgramType pt2) {
						// Sorts by columnidx ascending, including the fixed menus added above.
						// Long.compare avoids the overflow a subtraction could give.
						return Long.compare(pt1.columnidx, pt2.columnidx);
					}
				});
			}
		} else {
			// A non-default home with no child labels shows the root label itself as the only
			// entry.
			if (children.size() == 0) {
				children.add(root);
			}
		}
		String foldStyle = BusinessConfig.getExtOption("portal.fold.style");
		boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);
		Log.d(TAG, "generateMenuList foldStyle = " + foldStyle + ", keepFoldMenuExpand = " + keepFoldMenuExpand);
		for (ProgramType pt : children) {
			if (!isDefaultHome || rootLabel > 0) {
				if (childLabelIds == null || childLabelIds.contains(String.valueOf(pt.id))) {
					final int index = childLabelIds == null ? -1 : childLabelIds.indexOf(String.valueOf(pt.id));
					// The childLabelIds position is honoured only when that many entries already
					// exist; otherwise the entry is appended. For example, with ids ["5","3"] and
					// children in order 3 then 5: 3 has index 1 against an empty list and is
					// appended, then 5 has index 0 and goes in front, giving [5, 3].
					if (index >= 0 && index < out.size()) {
						out.add(index, calcWidth(new MenuEntry(pt)));
					} else {
						out.add(calcWidth(new MenuEntry(pt)));
					}
				}
			} else if (!BusinessConfig.sPortalEnableManagement || pt.fixed != 0 || pt.columnidx < 10000 || !StbApp.hasUserSetColumns() || BusinessConfig.sPortalLabelId > 0) {
				if (PortalConfig.isLabelPositionValid(pt.labelPosition)) {
					// This cap counts every entry already in out, including the first fixed entry
					// and fold children. Valid labels beyond the cap go to the "more" entry
					// instead.
					if (out.size() < currentTheme.portalMaxL1Labels) {
						boolean skip = false;
						Log.d(TAG, "generateMenuList group_list = " + root.group_list);
						if (root.group_list != null && !root.group_list.isEmpty()) {
							for (ProgramTypeGroup ptg : root.group_list) {
								List<String> labelList = ptg.getLabelList();
								if (labelList == null || labelList.isEmpty()) {
									Log.d(TAG, "generateMenuList labelList is empty group_name = " + ptg.group_name + ", group.main_id = " + ptg.main_id);
									continue;
								}
								boolean keepExpand = false;
								// A group with main_id 0 has no separate main label, so its first
								// listed label acts as the main one and the fold entry stays
								// expanded.
								if (ptg.main_id == 0 && TextUtils.equals(labelList.get(0), String.valueOf(pt.id))) {
									keepExpand = true;
								}
								// A non-main label that belongs to a group is dropped here because
								// it is listed under its group. A label outside this group moves
								// on to the next group.
								if (pt.id != ptg.main_id) {
									if (!keepExpand) {
										skip = labelList.contains(String.valueOf(pt.id));
										Log.d(TAG, "generateMenuList name = " + pt.name + ", id = " + pt.id + ", contains = " + skip);
										if (skip) {
											break;
										}
										continue;
									}
								}
								MenuEntry menuEntry = new MenuEntry(pt);
								menuEntry.isFoldMenu = true;
								menuEntry.keepExpand = keepExpand | keepFoldMenuExpand;
								Log.d(TAG, "generateMenuList name = " + pt.name + ", pt.id == group.main_id , " + keepExpand);
								out.add(calcWidth(menuEntry));
								// A fold style other than empty or "0" lists the group's children
								// flat after the fold entry, with the main label's colours.
								// Otherwise they are collected into foldMenuEntries and their
								// widths summed.
								if (!TextUtils.isEmpty(foldStyle) && !TextUtils.equals(foldStyle, "0")) {
									// fold style: the group's children are listed after the fold entry
									for (String label : labelList) {
										// Long.parseLong throws NumberFormatException for a label
										// that is not a decimal number.
										long id = Long.parseLong(label);
										ProgramType p = findChildById(root.children, id);
										if (p != null && p.id != ptg.main_id) {
											p.portalL1TextColor = pt.portalL1TextColor;
											p.portalL1TextFocusColor = pt.portalL1TextFocusColor;
											p.portalL1BgFocusColorStart = pt.portalL1BgFocusColorStart;
											p.portalL1BgFocusColorEnd = pt.portalL1BgFocusColorEnd;
											MenuEntry entry = new MenuEntry(p);
											entry.isFoldMenu = true;
											Log.d(TAG, "generateMenuList name = " + pt.name + ", child name = " + p.name
													+ ", portalL1TextColor = " + p.portalL1TextColor + ", portalL1TextFocusColor = " + p.portalL1TextFocusColor
													+ ", portalL1BgFocusColorStart = " + p.portalL1BgFocusColorStart + ", portalL1BgFocusColorEnd = " + p.portalL1BgFocusColorEnd);
											out.add(calcWidth(entry));
										}
									}
								} else {
									menuEntry.foldMenuEntries = new ArrayList<>();
									final float density = getResources().getDisplayMetrics().density;
									Log.d(TAG, "generateMenuList name = " + pt.name + ", density = " + density);
									float foldWidth = 0f;
									for (String label : labelList) {
										long id = Long.parseLong(label);
										ProgramType p = findChildById(root.children, id);
										if (p != null) {
											MenuEntry entry = new MenuEntry(p);
											entry.isFoldMenu = true;
											menuEntry.foldMenuEntries.add(entry);
											if (entry.type == 4) {
												if (entry.label != null && entry.label.marginandroid > 0) {
													foldWidth += entry.label.marginandroid;
												} else {
													foldWidth += entry.isWidePoster() ? BusinessConfig.sPortalL1IPItemWidthWide : BusinessConfig.sPortalL1IPItemWidth;
												}
											} else {
												float w = (p.name == null) ? BusinessConfig.sPortalL1ItemSpace : titlePaint.measureText(p.name) / density + BusinessConfig.sPortalL1ItemSpace;
												foldWidth += Math.max(BusinessConfig.sPortalL1ItemMinWidth, w);
											}
											Log.d(TAG, "generateMenuList name = " + pt.name + ", matchingChild.name = "  + p.name + ", foldWidth = " + foldWidth);
										}
									}
									float width = getTitleWidth();
									menuEntry.foldWidth = foldWidth;
									// This is a fraction of the title width. For example, 300 dp
									// of folded items against a 1200 title width gives 0.25.
									menuEntry.foldPageWidth = foldWidth / width;
									Log.d(TAG,"generateMenuList name = " + pt.name + ", foldWidth = " + foldWidth + ", foldPageWidth = " + menuEntry.foldPageWidth);
								}
								// Setting skip stops pt from being added again as a plain entry
								// below, since the fold entry already represents it.
								skip = true;
								break;
							}
						}
						if (!skip) {
							Log.d(TAG, "generateMenuList add name = " + pt.name + ", id = " + pt.id);
							out.add(calcWidth(new MenuEntry(pt)));
						}
					} else {
						more.add(pt);
					}
					Log.d(TAG, "generateMenuList add valid ProgramType " + pt.name + ", lp=" + pt.labelPosition + ", id=" + pt.id);
				} else {
					Log.d(TAG, "generateMenuList ignore ProgramType for invalid labelPosition or disabled " + pt.name + ", lp=" + pt.labelPosition + ", id=" + pt.id);
				}
				continue;
			} else {
				Log.d(TAG, "generateMenuList ignore ProgramType for invalid columnidx " + pt.name + ", " + pt.columnidx);
			}
		}
		if (!isDefaultHome || rootLabel > 0) {
			if (childLabelIds != null && childLabelIds.contains("" + root.id)) {
				Log.d(TAG, "Add root to the menu list " + root.name);
				out.add(calcWidth(new MenuEntry(root)));
			}
		}
		if (isDefaultHome) {
			if (more.size() > 0 && BusinessConfig.sPortalEnableMore) {
				ProgramType ptMore = new ProgramType();
				ptMore.children = more;
				MenuEntry me = calcWidth(new MenuEntry(StringConfig.sPortalMore, 5));
				me.label = ptMore;
				out.add(me);
			}

			if (BusinessConfig.sPortalEnableManagement
					&& BusinessConfig.sPortalShowManagement) {
				out.add(calcWidth(new MenuEntry(StringConfig.sPortalColumnMgnt, 6)));
			}

			// This runs after every entry has been added, so it receives the finished list.
			StbApp.sApp.mOpApp.commonOp(6, this,
										out, children);

		}
		return out;
	}

	private ProgramType findChildById(List<ProgramType> children, long id) {
		// children must be non-null here.
		for (ProgramType p : children) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	public MenuEntry calcWidth(MenuEntry me) {
		float width = getTitleWidth();
		return calcWidth(me, width);
	}
	public MenuEntry calcWidth(MenuEntry me, float width) {
		me.fragmentCls = BusinessConfig.getExtOption("portal_frag_" + me.id);
		float density = getResources().getDisplayMetrics().density;
		// A type 4 poster item uses its label's marginandroid when positive, otherwise the fixed
		// wide or normal poster width.
		if (me.type == 4) {
			if (me.label != null && me.label.marginandroid > 0) {
				me.pageWidth = me.label.marginandroid / width;
			} else {
				me.pageWidth = (me.isWidePoster() ? BusinessConfig.sPortalL1IPItemWidthWide : BusinessConfig.sPortalL1IPItemWidth) / width;
			}
		} else {
			float period = BusinessConfig.getExtNumOption("portal.title.text.space", 0).floatValue();
			float space = (me.name != null && me.name.length() > 0) ? (me.name.length() - 1) * period : 0f;
			// Text width is converted from px to dp by dividing by density. For example, 120 px at
			// density 1.5 is 80 dp; with item space 20 and name "abc" at text space 2 (2 gaps × 2
			// = 4), that gives 104 dp. It is then raised to the minimum width and divided by the
			// title width. A null name gets only the item space.
			me.pageWidth = Math.max(BusinessConfig.sPortalL1ItemMinWidth, (me.name == null) ? BusinessConfig.sPortalL1ItemSpace : titlePaint.measureText(me.name) / density
					+ BusinessConfig.sPortalL1ItemSpace + space) / width;
			Log.d(TAG, "calcWidth pageWidth = " + me.pageWidth + ", menuEntry = " + me + ", measureText = " + (me.name == null ? 0f : titlePaint.measureText(me.name)) +
																	", totalTextSpace = " + space + ", textSpace = " + period);
		}
		return me;
	}

	String urlLeft;
	String urlRigth;
	Drawable preloadLeft;
	Drawable preloadRight;

	/**
	 * Bitmaps are handed back to ImageWorker for reuse before the references are dropped.
	 */
	void clearPreloadDrawable() {
		ImageWorker.reuseBitmap(preloadLeft);
		ImageWorker.reuseBitmap(preloadRight);
		preloadLeft = null;
		preloadRight = null;
		urlLeft = null;
		urlRigth = null;
	}

	protected Drawable getPreloadDrawable(String url) {
		if (urlLeft != null && urlLeft.equals(url) && isValidDrawable(preloadLeft)) {
			return preloadLeft;
		}
		if (urlRigth != null && urlRigth.equals(url) && isValidDrawable(preloadRight)) {
			return preloadRight;
		}
		return null;
	}

	protected boolean isValidDrawable(Drawable workingDrawable) {
		// An AsyncDrawable is still loading, so it never counts as a preloaded image.
		return workingDrawable != null && !(workingDrawable instanceof ImageWorker.AsyncDrawable);
	}

	public String pendingCurrentUrl;

	private void preloadBgImgs() {
		if(lastTheme!=null&&(lastTheme.isImageFocus())){
			Log.d(TAG, "preloadBgImgs pendingUrl=" + pendingCurrentUrl);
			if (!TextUtils.isEmpty(pendingCurrentUrl)) {
				bgImgView.loadForTheme(pendingCurrentUrl, imgFetcher, lastTheme, "portal_bg");
				lastBgUrl = pendingCurrentUrl;
			}

			int pos = menuList.indexOf(currentMenuEntry);
			int size = menuList.size();
			if (size <= 1) {
				return;
			}
			// Neighbours wrap around. For example, with size 5 and pos 0, the right neighbour is 1
			// and the left is 4.
			String url1 = menuList.get((pos + 1) % size).getBgImgUrl();
			Log.d(TAG, "preloadBgImgs url1=" + url1);
			if (url1 != null) {
				urlRigth = url1;
				BaseImageFetchTask task1 = imgFetcher.getBaseTask(url1);
				task1.setBitmapConfig(BusinessConfig.getNoAlphaConfig());
				task1.setDrawableHostType("right");
				imgFetcher.loadDrawable(task1, bgPreloadHost);
			}
			// With two entries the left neighbour is the same as the right one, so it is not
			// loaded twice.
			if (size <= 2) {
				return;
			}
			String url2 = menuList.get((size + pos - 1) % size).getBgImgUrl();
			Log.d(TAG, "preloadBgImgs url2=" + url2);
			if (url2 != null) {
				urlLeft = url2;
				BaseImageFetchTask task2 = imgFetcher.getBaseTask(url2);
				task2.setBitmapConfig(BusinessConfig.getNoAlphaConfig());
				task2.setDrawableHostType("left");
				imgFetcher.loadDrawable(task2, bgPreloadHost);
			}
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent: focus=" + getCurrentFocus());
		// While the content is hidden (alpha 0), the active line gets the key first. If it
		// consumes the key, normal dispatch is skipped.
		if (rootLayout.getAlpha() == 0) {
			Object o = getCurrentFragment();
			if (o instanceof BaseMenuFragment) {
				BaseLine line = ((BaseMenuFragment) o).getActiveLine();
				Log.d(TAG, "content hide, dispatch keyEvent to active line: " + line);
				if (line != null && line.dispatchKeyEvent(event)) {
					return true;
				}
			}
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			resetPlaylistEnterTimer();
		}
		if (mKeySeqDetector != null
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& !KeyConfigManager.isVKeyEvent(event)) {
			// Key events flagged by KeyConfigManager.isVKeyEvent are kept out of the sequence
			// detector.
			mKeySeqDetector.onKeyDown(event.getKeyCode());
		}
		Log.d(TAG, "dispatchKeyEvent: isDefaultHome = " + isDefaultHome);
		if(isDefaultHome && event.getAction() == KeyEvent.ACTION_DOWN){
			resetAutoToLive();
		}
		// left/right in the content area posts a delayed arrow-switch message
		if(BusinessConfig.sPortalContentArrowSwitch==2)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Every key down cancels a pending switch. Only a left or right press while the
				// content has focus posts a new one after 500 ms, so a quick run of presses acts
				// once.
				uiHandler.removeMessages(13);
				if(contentLayout.hasFocus()){
					if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
							|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ) {
						Message message = uiHandler.obtainMessage(13, event.getKeyCode(), 0);
						uiHandler.sendMessageDelayed(message,
								500L);
					}
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}
	public void resetAutoToLive()
	{
		// The pending message 11 is cleared before re-arming. Type 1 always re-arms with true;
		// otherwise true is passed only when the current line has a play template and an active
		// live id exists.
		StbApp.sApp.uiHandler.removeMessages(11);
		if(BusinessConfig.sPortalAutoToLiveType == 1)
		{
			StbApp.sApp.reSetAutoToLive(true);
			return;
		}
		LineEntry lineEntry = getCurrentLineEntry();
		if(lineEntry == null || lineEntry.template == null || lineEntry.template.play == null)
		{
			StbApp.sApp.reSetAutoToLive(false);
			Log.d(TAG,"dispatchKeyEvent: step3");
		}
		else
		{
			if(!TextUtils.isEmpty(StbApp.sPortalActiveLiveUniId))
			{
				StbApp.sApp.reSetAutoToLive(true);
				Log.d(TAG, "dispatchKeyEvent: reset auto to live for id:" + StbApp.sPortalActiveLiveUniId);
			}
			else
			{
				StbApp.sApp.reSetAutoToLive(false);
				Log.d(TAG,"dispatchKeyEvent: step2");
			}
		}
	}
	private void resetPlaylistEnterTimer() {
		if (isDefaultHome) {
			// On the default home every key down cancels message 7. It is re-posted only for
			// playlist accounts, so it fires after 15 s without a key press.
			uiHandler.removeMessages(7);
			if (!PlaylistManager.isPlaylistAccount()) {
				return;
			}
			uiHandler.sendEmptyMessageDelayed(7, 15000L);
		}
	}
}
