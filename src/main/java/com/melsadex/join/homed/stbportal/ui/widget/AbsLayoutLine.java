/*
 * Shows one portal row whose items sit at fixed positions taken from the line's config, inside an
 * AbsAdapterLayout. setLineEntry applies that config to the row: padding, margins, selector, first
 * focus index and an optional rounded clip shared by a group of cells. showItems trims the program
 * list to the available slots, may add a "more" entry, and hands it to a ProgramAbsAdapter. The
 * anonymous host gives the adapter per-position views, image keys, click handling and styling.
 * setStyle and getAbsPosition read the same childPositions list, and each holder caches the
 * AbsPosition it was last styled with.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import static cn.melsadex.android.reflect.SysUtils.dp2px;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.ImageWorker.AsyncDrawable;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.AbsAdapterLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.AbsPosition;
import com.melsadex.join.homed.stbportal.ThemeManager.ImageItem;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.MediaLayoutFactory;
import com.melsadex.join.homed.stbportal.ui.SpecialMediaHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder.ItemBinder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter.AdapterHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbsLayoutLine extends GridLine {
	public AbsLayoutLine(Context context, int layoutId) {
		super(context, layoutId);
	}

	public AbsLayoutLine(Context context) {
		super(context);
	}

	/**
	 * Read by the host when an item is initialised, so changing it only affects items initialised
	 * afterwards.
	 */
	public boolean itemFocusable = true;
	public AbsAdapterLayout absAdapterLayout;

	@Override
	protected void init() {
		// The field is looked up before super.init() so that it is already set when the base
		// initialisation runs.
		absAdapterLayout = (AbsAdapterLayout) findViewById(com.melsadex.join.ui.ext.R.id.abs_layout);
		super.init();
	}

	@Override
	public void setLineEntry(LineEntry lineEntry0) {
		Log.d(TAG, "setLineEntry " + lineEntry + " - " + lineEntry0.title);
		super.setLineEntry(lineEntry0);
		if (lineConfig == null) {
			return;
		}
		// The right padding adds extConfig.topPadding when extConfig exists: for example right 10
		// and topPadding 5 give dp2px(15).
		if (lineConfig.padding != null) {
			Rect padding = lineConfig.padding;
			setPadding(dp2px(padding.left), dp2px(padding.top),
					dp2px((padding.right + (lineConfig.extConfig != null ? lineConfig.extConfig.topPadding : 0))),
					dp2px(padding.bottom));
		}

		if (absAdapterLayout != null) {
			ViewGroupSelector vgs = absAdapterLayout.getViewGroupSelector();
			ThemeSelectorHelper.setupSelector(vgs, getTheme(), true);
			// Host children are clipped to an area that reaches past the row's side padding and
			// 100dp past its top and bottom.
			clipHostChildren = true;
			clipHostChildrenOffset = new Rect(-getPaddingLeft(), dp2px(-100), -getPaddingRight(), dp2px(-100));
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) absAdapterLayout.getLayoutParams();
			// With a visible title the grid sits 20dp below the row top; with the title hidden it
			// starts at the top.
			lp.topMargin = dp2px(lineConfig.hideTitle ? 0 : 20);
			if (lineConfig.gridHeightDp != null) {
				lp.height = dp2px(lineConfig.gridHeightDp.intValue());
			}
			absAdapterLayout.setLayoutParams(lp);

			absAdapterLayout.forwardFocusStartIndex = lineConfig.firstFocusIndex;
			Log.d(TAG, "setLineEntry " + lineEntry.title + " - " + lineEntry0.title + ", forwardFocusStartIndex = "
					+ absAdapterLayout.forwardFocusStartIndex);

			// A clip path is built only when the line lists sub-line cells and the theme rounds
			// poster corners.
			if (lineConfig.subLineHeight != null && getTheme().posterCornerRaiusDp > 0) {
				Path path = new Path();
				float left = Integer.MAX_VALUE;
				float right = 0;
				float top = Integer.MAX_VALUE;
				float bottom = 0;
				float radius = dp2px(getTheme().posterCornerRaiusDp);
				absAdapterLayout.childClipPaths = new HashMap<>(lineConfig.subLineHeight.length);
				// Each index in subLineHeight selects a child position, and the loop grows one
				// bounding box over all of them. For example, cells (x0,y0,w100,h50) and
				// (x100,y0,w100,h50) give left 0, right 200, top 0, bottom 50. Every index maps to
				// the same Path instance, so the rounded rect added after the loop applies to all
				// of them.
				for (int row : lineConfig.subLineHeight) {
					ThemeManager.AbsPosition position = lineConfig.childPositions.get(row);
					left = Math.min(position.x, left);
					right = Math.max(position.x + position.width, right);
					top = Math.min(position.y, top);
					bottom = Math.max(position.y + position.height, bottom);
					absAdapterLayout.childClipPaths.put(row, path);
				}
				RectF rect = new RectF(dp2px(left), dp2px(top), dp2px(right), dp2px(bottom));
				Log.d(TAG, "childClipPath rect=" + rect + ", radius=" + radius);
				path.addRoundRect(rect, radius, radius, Direction.CW);
			} else {
				absAdapterLayout.childClipPaths = null;
			}
		}

		// Clearing the background means the next refreshLineEntry does not hit its "already have
		// background" early return and reloads the theme image.
		setBackground(null);
	}

	@Override
	public void refreshLineEntry() {
		Log.d(TAG, "refreshLineEntry " + lineEntry);
		super.refreshLineEntry();
		if (absAdapterLayout != null) {
			ViewGroupSelector vgs = absAdapterLayout.getViewGroupSelector();
			ThemeSelectorHelper.setupSelector(vgs, getTheme(), true);
		}
		if (lineConfig == null || lineConfig.bgId == null) {
			return;
		}
		// A plain drawable is kept as it is. An AsyncDrawable is a placeholder for a pending load,
		// so the image is requested again.
		if (getBackground() != null && !(getBackground() instanceof AsyncDrawable)) {
			// already have background
			return;
		}
		Theme theme = getTheme();
		ImageItem imgFile = theme.getImgFile(lineConfig.bgId);
		if (imgFile != null) {
			theme.loadImage(this, imgFile, imgFetcher);
		}
	}

	@Override
	protected void showItems(List<Program> list) {
		if (lineConfig == null || lineConfig.childPositions == null)
			return;
		Log.d(TAG, "showItems line=" + lineEntry.type + "/" + lineEntry.title + ", origin size = " + list.size());
		// The "more" entry is inserted only when the config gives a slot and the template asks for
		// it. The list is copied first so the caller's list is not changed. If the slot index is
		// at or past the end of the list, nothing is inserted.
		if (lineConfig.morePosition >= 0 && lineEntry.template != null && lineEntry.template.more != null
				&& lineEntry.template.more > 0) {
			Log.d(TAG, "add more position " + lineConfig.morePosition + " for " + lineEntry.title);
			list = new ArrayList<Program>(list);
			if (lineConfig.morePosition < list.size()) {
				list.add(lineConfig.morePosition, PortalConfig.createMore(lineEntry));
			}
		}
		long t = SystemClock.elapsedRealtime();
		// The item count is capped by both the configured slots and getItemCount(): with 8
		// positions, getItemCount() 6 and 10 programs, only the first 6 are kept. An inserted
		// "more" entry counts toward this cap, so it can push a trailing program out.
		int limit = Math.min(lineConfig.childPositions.size(), getItemCount());
		if (list.size() > limit) {
			list = list.subList(0, limit);
		}
		// A morePosition of -1 lets PortalConfig place the "more" entry within the same limit
		// instead.
		if (lineConfig.morePosition == -1) {
			list = PortalConfig.setupMore(lineEntry, list, limit, limit);
		}
		processItems(list);
		// The trimmed list is stored on the entry, so other code that reads nList sees the same
		// items the adapter shows.
		lineEntry.nList = list;
		ProgramAbsAdapter adapter = (ProgramAbsAdapter) absAdapterLayout.getAdapter();
		// The adapter is created once. After that, maybeFastBind rebinds the existing adapter to
		// the new list.
		if (adapter == null) {
			absAdapterLayout.setAdapter(new ProgramAbsAdapter(imgFetcher, getHost(), list));
		} else {
			adapter.maybeFastBind(absAdapterLayout, list, this);
		}
		Log.d(TAG, "showItems line=" + lineEntry.type + "/" + lineEntry.title + ", usedTime="
				+ (SystemClock.elapsedRealtime() - t) + ", size=" + list.size() + ", menu " + lineEntry.parent
				+ ", morePosition = " + lineConfig.morePosition);
	}

	/**
	 * Hook for subclasses, called with the trimmed list before it is stored and bound. Changes
	 * made here reach the adapter.
	 */
	protected void processItems(List<Program> progs) {
	}

	@Override
	protected void showEmpty() {
		// An empty line shows a single SpecialAction placeholder item instead of an empty grid.
		List<Program> list = new ArrayList<>();
		list.add(new SpecialAction("暂无数据", 0, null));
		Log.d(TAG, "showEmpty " + lineEntry.title + ", absAdapterLayout = " + absAdapterLayout);
		if (absAdapterLayout == null)
			return;
		ProgramAbsAdapter adapter = (ProgramAbsAdapter) absAdapterLayout.getAdapter();
		if (adapter == null) {
			absAdapterLayout.setAdapter(new ProgramAbsAdapter(imgFetcher, getHost(), list));
		} else {
			adapter.maybeFastBind(absAdapterLayout, list, this);
		}
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		if (absAdapterLayout != null) {
			int n = absAdapterLayout.getChildCount();
			// Pushes the activated state to every child so each item can update its own look.
			for (int i = 0; i < n; i++) {
				View v = absAdapterLayout.getChildAt(i);
				ItemHolder.setActivatedView(v, activated);
			}
		}
	}

	@Override
	public void releaseBitmaps() {
		super.releaseBitmaps();
		if (absAdapterLayout != null) {
			int n = absAdapterLayout.getChildCount();
			for (int i = 0; i < n; i++) {
				View v = absAdapterLayout.getChildAt(i);
				// Children release their images in one of three ways: through an ItemHolder tag, a
				// SpecialMediaHolder tag, or the view itself when it is an ItemBinder.
				if (v.getTag() instanceof ItemHolder) {
					ItemHolder lv = (ItemHolder) v.getTag();
					lv.releaseBitmap();
				} else if (v.getTag() instanceof SpecialMediaHolder) {
					SpecialMediaHolder smh = (SpecialMediaHolder) v.getTag();
					smh.releaseView(v);
				} else if (v instanceof ItemBinder) {
					((ItemBinder) v).releaseBitmaps();
				}
			}
			// The background is detached before it goes to ImageWorker.reuseBitmap, so the row no
			// longer draws it. This happens only when the layout exists.
			Drawable bgDrawable = getBackground();
			setBackgroundDrawable(null);
			ImageWorker.reuseBitmap(bgDrawable);
		}
	}

	/**
	 * Hook for subclasses, called synchronously on each item focus change.
	 */
	public void onChildFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Hook for subclasses, run after the base host has handled an items refresh.
	 */
	protected void onAdapterItemsRefresh() {
	}

	/**
	 * Adapter host shared by every item of this row. It resolves each position's AbsPosition
	 * through getAbsPosition.
	 */
	protected AdapterHost host = new BaseLineAdapterHost() {

		@Override
		public View createItemView(int position, Program data) {
			// A position with a configured AbsPosition gets a view built from its cellLayout.
			// Positions beyond the configured list fall back to the base item view.
			AbsPosition abp = getAbsPosition(position);
			if (abp != null) {
				View v = MediaLayoutFactory.create(getContext(), abp.cellLayout, data);
				return v;
			}
			return super.createItemView(position, data);
		}

		@Override
		public int getItemLayoutId() {
			return R.layout.portal_item_program0;
		}

		@Override
		public void onItemsRefresh() {
			super.onItemsRefresh();
			onAdapterItemsRefresh();
		}

		@Override
		public View getHolderView() {
			return absAdapterLayout;
		}

		@Override
		public void onFocusChange(final View v, boolean hasFocus) {
			onChildFocusChange(v, hasFocus);
			// The title update is posted, so it runs after the current focus change has finished.
			v.post(new Runnable() {

				@Override
				public void run() {
					updateTitleDisplay();
				}
			});
		}

		@Override
		public boolean onClick(View v) {
			Object tag = v.getTag();
			Log.d(TAG, "onClick " + lineEntry + ", tag = " + tag);
			// Special items get the first chance to handle the click. After that, a
			// HomedProgramView with a click URL takes it, and anything else goes to the base host.
			if (tag instanceof ItemHolder) {
				ItemHolder holder = (ItemHolder) tag;
				if (openSpeicalItem(v, holder))
					return true;
			}
			if (v instanceof HomedProgramView) {
				final HomedProgramView holder = (HomedProgramView) v;
				String url = holder.clkUrl;
				LogHelper.i(TAG + " onClick v : " + v + ", url = " + url);
				if (url != null) {
					if (url.startsWith("intent://")) {
						LocalIntentUtils.runIntentUri(v.getContext(), Uri.parse(url), null);
					} else {
						HomedDataManager.openBrowser(v.getContext(), url);
					}
					return true;
				}
			}
			return super.onClick(v);
		}

		@Override
		public AbsPosition getChildAbsPosition(int position) {
			return getAbsPosition(position);
		}

		// The image key is taken in this order: the position's own imgKey, then the line's
		// defaultImgKey, then the base host's key.
		public String getImgKey(int position) {
			AbsPosition absPosition = getAbsPosition(position);
			if (absPosition != null && absPosition.imgKey != null) {
				return absPosition.imgKey;
			} else if (lineConfig.defaultImgKey != null) {
				return lineConfig.defaultImgKey;
			}
			return super.getImgKey(position);
		}

		@Override
		public void bindData(ItemHolder holder, int position) {
			super.bindData(holder, position);
			setStyle(holder, position);
			// In left/right-to-next-line mode each item's view id is set to its position. The last
			// item's right neighbour is itself, which stops right focus there. The others get -1
			// (View.NO_ID), so normal focus search applies.
			if (holder.rootView != null && BusinessConfig.sLeftRightToNextLineMode == 1) {
				holder.rootView.setId(position);
				int count = absAdapterLayout.getAdapter().getCount();
				holder.rootView.setNextFocusRightId(position == count - 1 ? position : -1);
			}
		}

		@Override
		public void onItemInit(ItemHolder holder) {
			holder.mUseLivePoster = isLivePosterLine();
			if (holder.homedProgramView != null) {
				holder.homedProgramView.setFocusable(itemFocusable);
				// Channels are shown by name only when the holder does not use live posters.
				holder.homedProgramView.mChannelPresentAsName = (holder.mUseLivePoster == 0);
				holder.homedProgramView.mLivePoster = isLivePosterLine();
				setLineConfigForItem(holder);
			}
			if (lineConfig != null) {
				AbsPosition absPosition = getAbsPosition(holder.position);
				if (absPosition != null && holder.homedProgramView != null) {
					// The view mode is reset only when the holder's cached position differs,
					// because setStyle handles holders that are already styled.
					if (absPosition != holder.absPosition) {
						if (absPosition.mode != null) {
							holder.homedProgramView.mode = absPosition.mode;
						} else {
							holder.homedProgramView.mode = 0;
						}
					}
				}
			}
		}
	};

	@Override
	public AdapterHost getHost() {
		return host;
	}

	/**
	 * Applies per-position overrides on top of the line defaults. The full pass runs only when the
	 * holder's cached AbsPosition differs from this position's, which avoids restyling an
	 * unchanged item on rebind. The else branch still refreshes the cache and focusability,
	 * because the data may have changed.
	 */
	public void setStyle(ItemHolder holder, final int position) {
		if (lineConfig != null) {
			final AbsPosition absPosition = getAbsPosition(position);
			if (holder.homedProgramView != null && absPosition != null && absPosition != holder.absPosition) {

				holder.absPosition = absPosition;

				if (absPosition.mode != null) {
					holder.homedProgramView.mode = absPosition.mode;
				} else {
					holder.homedProgramView.mode = 0;
				}
				if (absPosition.posterTopOffset != null) {
					holder.homedProgramView.mPosterTopOffset = dp2px(absPosition.posterTopOffset);
				} else {
					holder.homedProgramView.mPosterTopOffset = 0;
				}
				if (absPosition.nameOnPoster != null) {
					holder.homedProgramView.setNameOnPoster(absPosition.nameOnPoster);
				} else {
					holder.homedProgramView.setNameOnPoster(false);
				}

				if (absPosition.hideInfo != null) {
					holder.homedProgramView.mHideInfo = absPosition.hideInfo;
				} else {
					holder.homedProgramView.mHideInfo = false;
				}
				if (absPosition.nameHeight != null) {
					holder.homedProgramView.setNameHeight(absPosition.nameHeight);
					// For a non-zero mode the name comes from the template only when medianame is
					// set and app is not -1. Otherwise the name is cleared.
					if (absPosition.mode != null && absPosition.mode != 0) {
						if (lineEntry.template != null && lineEntry.template.medianame != null
								&& lineEntry.template.app != -1) {
							boolean showName = lineEntry.template.showName(holder.data, true);
							holder.homedProgramView.setMedianame(showName ? 1 : 0);
						} else {
							holder.homedProgramView.medianame = null;
						}
					}
					// A zero name height with no mode draws the name on the poster. Whether it
					// shows is decided by the template, or else by the cell's medianame flag.
					if (absPosition.nameHeight == 0 && absPosition.mode == null && lineEntry != null
							&& lineEntry.template != null) {
						if (lineEntry.template.medianame != null) {
							boolean showName = lineEntry.template.showName(holder.data, false);
							holder.homedProgramView.setNameOnPoster(showName, 0);
							holder.homedProgramView.setMedianame(showName ? lineEntry.template.medianame : null);
						} else if (absPosition.cell != null) {
							boolean showName = absPosition.cell.medianame != 0;
							holder.homedProgramView.setNameOnPoster(showName, 0);
						}
					}
					holder.adjustFocusConfig();
				}

				// If nothing above set a name, the cell's medianame is used.
				if (absPosition.cell != null && holder.homedProgramView.medianame == null) {
					holder.homedProgramView.setMedianame(absPosition.cell.medianame);
				}
				if (absPosition.cornerRadius != null) {
					holder.homedProgramView.mCornerRadius = absPosition.cornerRadius;
				}

				if (absPosition.nameOutsideFocusRect != null) {
					holder.homedProgramView.mNameOutsideFocusRect = absPosition.nameOutsideFocusRect;
				} else {
					holder.homedProgramView.mNameOutsideFocusRect = host.excludeNameFromFocusRect();
				}

				if (absPosition.focusKey != null) {
					FocusConfig focusType = new FocusConfig(absPosition.focusKey).zoom(getTheme().posterFocusZoom)
							.onTop(false);
					holder.rootView.setTag(R.id.tag_focus_type, focusType);
					if (absPosition.cornerRadius != null) {
						holder.homedProgramView.mCornerRadius = dp2px(absPosition.cornerRadius);
					}
				}
				// Slots without data never take focus, even when the position is focusable.
				holder.homedProgramView.setFocusable(absPosition.focusable && holder.data != null);
				holder.homedProgramView.mMarqueeType = absPosition.marqueeType;
				if (absPosition.nameSize != null) {
					holder.homedProgramView.setNameSize(dp2px(absPosition.nameSize));
				}
				if (absPosition.nameColor != null) {
					holder.homedProgramView.setNameColor(absPosition.nameColor);
				}
				// afterBindData runs before the theme style so that the style from styleId is
				// applied last.
				holder.afterBindData();
				if (absPosition.styleId != null) {
					ThemeWidgetBuilder.applyStyle(getTheme(), absPosition.styleId, holder.homedProgramView, holder.rootView);
				}

				if (absPosition.cell != null) {
					if (holder.data != null)
						Log.d(TAG, "HPV " + lineEntry.title + " - " + holder.data.name);
					Log.d(TAG, "HPV data = " + holder.data + ", focusable = " + holder.homedProgramView.isFocusable());
					Log.d(TAG, "HPV mediaName=" + holder.homedProgramView.medianame + ", mode="
							+ holder.homedProgramView.mode + ", nameHeight="
							+ holder.homedProgramView.calcNameHeight() + ", mNameOnPosterStyle = "
							+ holder.homedProgramView.mNameOnPosterStyle);
					Log.d(TAG, "HPV Cell " + HomedDataManager.gson.toJson(absPosition.cell));
				}
			} else if (absPosition != null) {
				holder.absPosition = absPosition;
				if (holder.homedProgramView != null) {
					holder.homedProgramView.setFocusable(absPosition.focusable && holder.data != null);
				}
			}
		}
		// Focus zoom is tuned only for positions without a focusStyle or styleId. A focusFactor of
		// 0 or more scales the theme zoom, for example zoom 0.1 and factor 0.5 give 0.05.
		// Otherwise, cells wider than 500 get half the theme zoom.
		FocusConfig fConfig = (FocusConfig) holder.rootView.getTag(R.id.tag_focus_type);
		if (fConfig != null) {
			AbsPosition absPosition = getAbsPosition(position);
			if (absPosition != null) {
				if (TextUtils.isEmpty(absPosition.focusStyle) && absPosition.styleId == null) {
					if (absPosition.focusFactor >= 0) {
						fConfig.zoom = getTheme().posterFocusZoom * absPosition.focusFactor;
					} else {
						if (absPosition.width > 500) {
							fConfig.zoom = getTheme().posterFocusZoom / 2;
						}
					}
				}
			}
		}
	}

	/**
	 * Copies line-wide defaults onto an item. Each field is changed only where the line config
	 * sets it, so values already on the view stay as they are.
	 */
	protected void setLineConfigForItem(ItemHolder holder) {
		if (lineConfig != null) {
			if (lineConfig.mode != null) {
				holder.homedProgramView.mode = lineConfig.mode;
			}
			if (lineConfig.posterTopOffset != null) {
				holder.homedProgramView.mPosterTopOffset = dp2px(lineConfig.posterTopOffset);
			}
			if (lineConfig.nameOnPoster != null) {
				holder.homedProgramView.setNameOnPoster(lineConfig.nameOnPoster);
			}
			if (lineConfig.nameHeight != null) {
				holder.homedProgramView.setNameHeight(lineConfig.nameHeight);
			}
			if (lineConfig.hideInfo != null) {
				holder.homedProgramView.mHideInfo = lineConfig.hideInfo;
			}
			if (lineConfig.cornerRadius != null) {
				holder.homedProgramView.mCornerRadius = lineConfig.cornerRadius;
			}

			if (lineConfig.nameOutsideFocusRect != null) {
				holder.homedProgramView.mNameOutsideFocusRect = lineConfig.nameOutsideFocusRect;
			}

			if (lineConfig.focusKey != null) {
				FocusConfig focusType = new FocusConfig(lineConfig.focusKey).zoom(getTheme().posterFocusZoom)
						.onTop(false);
				holder.rootView.setTag(R.id.tag_focus_type, focusType);
				if (lineConfig.cornerRadius != null) {
					holder.homedProgramView.mCornerRadius = dp2px(lineConfig.cornerRadius);
				}
			}
		}
	}

	/**
	 * Returns null when there is no config, no position list, or the index is past its end.
	 * Callers treat null as "no per-position styling".
	 */
	private AbsPosition getAbsPosition(int position) {
		if (lineConfig == null || lineConfig.childPositions == null
				|| position >= lineConfig.childPositions.size()) {
			return null;
		}
		AbsPosition absPosition = lineConfig.childPositions.get(position);
		return absPosition;
	}
}
