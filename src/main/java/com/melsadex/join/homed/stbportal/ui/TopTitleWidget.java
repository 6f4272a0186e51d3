/*
 * A title bar that places a left logo, a one-line row of themed buttons, a right logo and a
 * one-pixel bottom divider, and fills them from a theme's title-line settings. bindData applies
 * margins, size options, backgrounds and logos, keeps only buttons with visibility 1, and hands
 * them to a BtnAdapter. BtnAdapter shows the buttons from a scrollable offset, loads their HTTP
 * icons through the image fetcher, and reports clicks and focus changes to collectTopBtnWidget.
 * bindData registers the widget on the Otto bus. A file-cache-complete event unregisters it and
 * binds again, and detaching from the window also unregisters it.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.FileCacheManager;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TopTitleWidget extends SelectorRelativeLayout {
	final static String TAG = TopTitleWidget.class.getSimpleName();

	/**
	 * Gates the verbose Log.d calls in the adapter, the icon loader and bindData.
	 */
	static boolean DEBUG = false;

	protected ThemeManager.Theme theme;

	protected ThemeManager.TitleLine titleLine;

	protected CornerImgTextView leftLogo;

	protected CornerImgTextView rightLogo;

	protected FlowAdapterLayout leftBtnLine;

	protected ImageFetcher imgFetcher;
	
	protected View bottomDivider;
	
	/**
	 * Set by bindData after registering on the bus, so onDetachedFromWindow unregisters only a
	 * registered widget.
	 */
	protected boolean ottoRegistered = false;
	
	/**
	 * Screen width the theme's images were made for, taken from theme.primaryBgImage;
	 * setTaskDensity scales icon bitmaps against it and it stays 0 until such a theme is bound.
	 */
	protected int targetScreenWidth = 0;
	
	/**
	 * Wall-clock time of the last tracked button event; a later leave event uses it as its start
	 * time.
	 */
	protected long lastStartTime = 0;
	
	/**
	 * Adapter for the single button row: it exposes only the items from offset onward and acts as
	 * click and focus listener for every button view it builds.
	 */
	public class BtnAdapter extends FlowAdapterLayout.FlowAdapter implements OnClickListener, OnFocusChangeListener {
		List<ThemeManager.ButtonItem> items;

		int height;

		int space;
		
		/**
		 * Number of leading items hidden from the row; with 6 items and offset 2, getCount returns
		 * 4 and position 0 maps to items[2].
		 */
		int offset = 0;

		public BtnAdapter(int height, int space, List<ThemeManager.ButtonItem> items) {
			setItems(height, space, items);
		}

		public void setItems(int height, int space, List<ThemeManager.ButtonItem> items) {
			// Heights of zero or below fall back to 40dp; both height and space are converted from
			// dp to pixels here, so callers pass dp.
			this.height = SysUtils.dp2px(height <= 0 ? 40 : height);
			this.space = SysUtils.dp2px(space);
			this.items = items;
		}

		@Override
		public int getMaxLines() {
			return 1;
		}

		@Override
		public int getLineHeight() {
			return height;
		}

		@Override
		public int getCount() {
			return items.size() - offset;
		}
		
		/**
		 * Full item count, ignoring offset; the right-scroll check compares against it.
		 */
		int getRealCount() {
			return items.size();
		}

		@Override
		public int getXSpace() {
			return space;
		}

		@Override
		public ThemeManager.ButtonItem getItem(int position) {
			return items.get(offset + position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (DEBUG) Log.d(TAG, "position = " + position + ",items.size = " + items.size() + 
					",offset = " + offset +
					"convertView = " + convertView);
			
			if (convertView == null) {
				convertView = ThemeWidgetBuilder.buildButton(parent.getContext(), theme, theme.textDp24);
				convertView.setOnClickListener(this);
				convertView.setOnFocusChangeListener(this);
			}

			ThemeManager.ButtonItem item = getItem(position);

			// Identity check against the item stored on the view, so text and style are reapplied
			// only when a recycled view receives a different item.
			final boolean changed = convertView.getTag(R.id.item_tag) != item;
			if (changed) {
				ThemeWidgetBuilder.setButtonText(convertView, item);
				ThemeWidgetBuilder.setButtonStyle(convertView, theme, item, 0);
			}

			final ImageView icon = (ImageView) convertView.findViewById(tvkit.item.R.id.icon);
			final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			if (DEBUG) {
				Log.d(TAG, "getVisibility = " + convertView.getVisibility() + " changed = " + changed
						+ ", text = " + item.text + " - " + item.http_icon);
				
				Log.d(TAG, "focusConfig = " + convertView.getTag(R.id.tag_focus_type));
			}
			// The subtitle is only switched on here; maybeSetTextVisibility may hide it again for
			// items with text_on_focus.
			if (!TextUtils.isEmpty(item.secondaryText) && subtitle != null) {
				subtitle.setVisibility(View.VISIBLE);
			}
			maybeSetTextVisibility(convertView, item);

			if (icon != null) {
				mayLoadHttpIcon(item, icon, changed);
			}

			// Two tags are kept: the item's own tag as the plain view tag, and the item under
			// R.id.item_tag, which onClick and onFocusChange read back.
			convertView.setTag(item.tag);
			convertView.setTag(R.id.item_tag, item);

			return convertView;
		}

		/**
		 * Acts only when the item option text_on_focus is "1": name and subtitle show while the
		 * button has focus and are GONE otherwise, and the icon gap follows focus too.
		 */
		public void maybeSetTextVisibility(View convertView, ThemeManager.ButtonItem item) {
			String opt = item.getOption("text_on_focus");
			if ("1".equals(opt)) {
				final int vis = convertView.hasFocus() ? View.VISIBLE : View.GONE;
				
				View tv = convertView.findViewById(R.id.name);
				if (tv!= null) {
					tv.setVisibility(vis);
				}
				
				tv = convertView.findViewById(R.id.subtitle);
				if (tv!= null) {
					tv.setVisibility(vis);
				}
				
				View icon = convertView.findViewById(tvkit.item.R.id.icon);
				if (icon != null) {
					opt = item.getOption("text_on_focus_shrink");
					// Padding shrink applies only to items with no layout or layout 1 or below,
					// and only when text_on_focus_shrink is set.
					if ((item.layout == null || item.layout <= 1)
							&& !TextUtils.isEmpty(opt)) {
						Rect padding;
						if (item.padding != null) {
							padding = item.padding;
						} else {
							// Default padding used as the base for the shrink when the item
							// defines none.
							padding = new Rect(14, 0, 14, 0);
						}
						
						if (convertView.hasFocus()) {
							ThemeWidgetBuilder.setPadding(convertView, item);
						} else {
							// The option must be an integer string; unfocused padding shrinks by
							// it on both sides, so (14,0,14,0) with delta 4 becomes (10,0,10,0),
							// while focused buttons get the item's own padding back.
							int delta = Integer.parseInt(opt);
							Rect rect = new Rect(padding);
							rect.left -= delta;
							rect.right -= delta;
							ThemeWidgetBuilder.setPadding(convertView, rect);
						}
					}
					
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)icon.getLayoutParams();
					ThemeWidgetBuilder.setIconGap(item, lp, convertView.hasFocus());
				}
			}
		}

		// Scrolls the visible button window when focus cannot move further left or right
		public boolean onUnhandledDirection(int direction) {
			// Returns true only when offset changes, so the caller treats the key as handled; at
			// the first item going left, or when the window already reaches the last item going
			// right, it returns false.
			if (direction == View.FOCUS_LEFT && offset > 0) {
				offset--;
				notifyDataSetChanged();
				return true;
			}
			
			if (direction == View.FOCUS_RIGHT
					&& offset + displayedItemNum< getRealCount()) {
				offset++;
				notifyDataSetChanged();
				return true;
			}
			
			return false;
		}

		@Override
		public void onClick(View v) {
			ThemeManager.ButtonItem i = (ThemeManager.ButtonItem) v.getTag(R.id.item_tag);
			// The click is tracked as operateType "1" before the intent runs; a bad or failing
			// intent URI is only logged.
			collectTopBtnWidget(i, "1", 0);
			if (!TextUtils.isEmpty(i.intent)) {
				try {
					LocalIntentUtils.runIntentUri(getContext(), Uri.parse(i.intent), getContext());
				} catch (Exception e) {
					Log.d(TAG, "invalid intent " + i.intent);
				}
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		    Log.d(TAG, "onFocusChange hasFocus = " + hasFocus + ", sEnableTopSecondaryTextAutoScroll = " + BusinessConfig.sEnableTopSecondaryTextAutoScroll);
		    // Selection follows focus only when auto-scroll of the secondary text is off.
		    if (!BusinessConfig.sEnableTopSecondaryTextAutoScroll) {
		        v.setSelected(hasFocus);
		    }
			ThemeManager.ButtonItem item = (ThemeManager.ButtonItem) v.getTag(R.id.item_tag);
			maybeSetTextVisibility(v, item);
			// Gaining focus is tracked as a non-leave event and losing focus as a leave event,
			// which pairs it with the earlier start time.
			if (hasFocus) collectTopBtnWidget(item, "0", 0);
            else collectTopBtnWidget(item, "0", 1);
		}
	}

	public TopTitleWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopTitleWidget(Context context) {
		super(context);
		init();
	}

	/**
	 * Builds the fixed children with ids 1, 2 and 3 so RIGHT_OF rules can chain left logo, button
	 * row and right logo along the bottom edge; everything starts GONE until bindData runs.
	 */
	private void init() {
		// Lets children draw outside this layout's bounds; the button row does the same.
		setClipChildren(false);
		
		LayoutParams lp;
		leftLogo = new CornerImgTextView(getContext());
		leftLogo.setId(1);
		leftLogo.setVisibility(View.GONE);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(leftLogo, lp);
		
		leftBtnLine = new FlowAdapterLayout(getContext());
		leftBtnLine.setId(3);
		leftBtnLine.setVisibility(View.GONE);
		leftBtnLine.setClipChildren(false);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(RIGHT_OF, leftLogo.getId());
		lp.leftMargin = SysUtils.dp2px(5);
		addView(leftBtnLine, lp);
		
		rightLogo = new CornerImgTextView(getContext());
		rightLogo.setId(2);
		rightLogo.setVisibility(View.GONE);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RIGHT_OF, leftBtnLine.getId());
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(rightLogo, lp);
		
		bottomDivider = new View(getContext());
		bottomDivider.setVisibility(View.GONE);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		addView(bottomDivider, lp);
	}

	public void bindData(ThemeManager.Theme theme, ImageFetcher imgFetcher, ThemeManager.TitleLine titleLine) {
		this.titleLine = titleLine;
		// A null title line hides every child and returns before the bus registration, so an
		// unbound widget never listens for cache events.
		if (titleLine == null) {
			leftLogo.setVisibility(View.GONE);
			rightLogo.setVisibility(View.GONE);
			leftBtnLine.setAdapter(null);
			leftBtnLine.setVisibility(View.GONE);
			bottomDivider.setVisibility(View.GONE);
			
			return;
		} else {
			leftLogo.setVisibility(View.VISIBLE);
			rightLogo.setVisibility(View.VISIBLE);
			leftBtnLine.setVisibility(View.VISIBLE);
			bottomDivider.setVisibility(View.VISIBLE);
		}

		// Registration happens on every non-null bind, including the rebind from
		// onFileCacheComplete, which has unregistered first.
		OttoUtils.registerOnUiThread(TopTitleWidget.this);
		ottoRegistered = true;
		
		this.theme = theme;
		this.imgFetcher = imgFetcher;
		
		// Kept from the previous bind when the theme has no primary background image.
		if (theme != null && theme.primaryBgImage != 	null) {
			targetScreenWidth = theme.primaryBgImage.targetScreenWidth;
			if (DEBUG) Log.d(TAG, "targetScreenWidth = " + targetScreenWidth);
		}
		
		Rect margin = titleLine.margin;
		if (margin == null) {
			// Fallback margins when the title line defines none; left, right and bottom are
			// converted from dp below.
			margin = new Rect(74, 0, 74, 20);
		}
		
		setPadding(0, margin.top, 0, 0);
		
		// Size and margin options take effect only if the widget already has layout params from
		// its parent.
		ViewGroup.LayoutParams rlp = getLayoutParams();
		if (rlp != null) {
			String val = titleLine.getOption("height");
			if (!TextUtils.isEmpty(val)) {
				rlp.height = SysUtils.dp2px(Integer.parseInt(val));
			}
			
			val = titleLine.getOption("width");
			if (!TextUtils.isEmpty(val)) {
				rlp.width = SysUtils.dp2px(Integer.parseInt(val));
			}
			
			if (rlp instanceof ViewGroup.MarginLayoutParams) {
				final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) rlp;
				val = titleLine.getOption("marginTop");
				if (!TextUtils.isEmpty(val)) {
					mlp.topMargin = SysUtils.dp2px(Integer.parseInt(val));
				}
				
				val = titleLine.getOption("marginBottom");
				if (!TextUtils.isEmpty(val)) {
					mlp.bottomMargin = SysUtils.dp2px(Integer.parseInt(val));
				}
			}
		}
		
		LayoutParams lp;
		// The bottom margin is set on all three children because each is aligned to the parent's
		// bottom.
		lp = (LayoutParams) leftLogo.getLayoutParams();
		lp.leftMargin = SysUtils.dp2px(margin.left);
		lp.bottomMargin = SysUtils.dp2px(margin.bottom);
		
		lp = (LayoutParams) rightLogo.getLayoutParams();
		lp.rightMargin = SysUtils.dp2px(margin.right);
		lp.bottomMargin = SysUtils.dp2px(margin.bottom);
		
		lp = (LayoutParams) leftBtnLine.getLayoutParams();
		lp.bottomMargin = SysUtils.dp2px(margin.bottom);
		
		int tmpMargin;
		
		//leftBtnLine
		tmpMargin = 0;
		// The left margin goes on the button row only when there is no left logo to carry it, plus
		// the btns.left option; for example margin.left 74 with btns.left 10 gives dp2px(74) +
		// dp2px(10).
		if (titleLine.left_logo == null) {
			tmpMargin += SysUtils.dp2px(margin.left);
		}
		String val = titleLine.getOption("btns.left");
		if (!TextUtils.isEmpty(val)) {
			tmpMargin += SysUtils.dp2px(Integer.parseInt(val));
		}
		lp.leftMargin = tmpMargin;
		
		tmpMargin = 0;
		// Mirrors the left case: right margin only without a right logo, plus btns.right.
		if (titleLine.right_logo == null) {
			tmpMargin += SysUtils.dp2px(margin.right);
		}
		val = titleLine.getOption("btns.right");
		if (!TextUtils.isEmpty(val)) {
			tmpMargin += SysUtils.dp2px(Integer.parseInt(val));
		}
		lp.rightMargin = tmpMargin;
		
		val = titleLine.getOption("bg");
		if (!TextUtils.isEmpty(val)) {
			// From here on, theme is dereferenced without a null check, so a non-null title line
			// needs a non-null theme.
			setBackground(theme.syncGetImgOrGradient(val));
		}
		
		ThemeManager.ImageItem item = theme.getImgFile(titleLine.left_logo);
		// Without a left logo image the view is hidden and its old background cleared, so a rebind
		// does not leave a stale logo.
		if (item != null) {
			theme.loadImage(leftLogo, item, imgFetcher);
		} else {
			leftLogo.setBackgroundDrawable(null);
			leftLogo.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(titleLine.getOption("selector"))) {
			ThemeSelectorHelper.setupSelector(getViewGroupSelector(), theme);
		}
		
		item = theme.getImgFile(titleLine.right_logo);
		if (item != null) {
			theme.loadImage(this.rightLogo, item, imgFetcher);
		} else {
			rightLogo.setVisibility(View.GONE);
			rightLogo.setBackgroundDrawable(null);
		}
		// A missing bottom_line hides the divider.
		if (titleLine.bottom_line == null) {
			bottomDivider.setVisibility(View.GONE);
		} else {
			bottomDivider.setBackgroundDrawable(theme.syncGetImgOrGradient(titleLine.bottom_line));
		}
		if (titleLine.left_btns == null) {
			leftBtnLine.setAdapter(null);
		} 
		else {
			List<ThemeManager.ButtonItem> left_btns = new ArrayList<ThemeManager.ButtonItem>();
			for (ThemeManager.ButtonItem i : titleLine.left_btns) {
				if (DEBUG) Log.d(TAG, "text = " + i.text + "，tag = " + i.tag + "，visibility = " + i.visibility);
				// Only buttons whose visibility is 1 reach the adapter.
				if (i.visibility == 1) {
					left_btns.add(i);
				}
			}
			if (DEBUG) Log.d(TAG, "left_btns.size = " + left_btns.size());
			// While a button holds focus, the existing adapter is refilled in place, which keeps
			// its offset; this cast requires the current adapter to be a BtnAdapter.
			if (leftBtnLine.hasFocus()) {
				BtnAdapter adapter = (BtnAdapter) leftBtnLine.getAdapter();
				adapter.setItems(titleLine.btn_height, titleLine.btn_space, left_btns);
				adapter.notifyDataSetChanged();
			} else {
				leftBtnLine.setAdapter(new BtnAdapter(titleLine.btn_height, titleLine.btn_space, left_btns));
			}
		}
		requestLayout();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Skips unregistering when bindData never registered or a cache event already
		// unregistered.
		if (ottoRegistered) {
			OttoUtils.getBus().unregister(this);
		}
		ottoRegistered = false;
	}
	
	@Subscribe
	public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete event) {
		// Unregisters before rebinding because bindData registers again; with no title line bound,
		// the widget stays off the bus.
		OttoUtils.getBus().unregister(this);
		ottoRegistered = false;
		if (titleLine != null) {
			Log.d(getClass().getSimpleName(), "rebind on fileCacheComplete");
			bindData(theme, imgFetcher, titleLine);
		}
	}

	private void mayLoadHttpIcon(ThemeManager.ButtonItem item, final ImageView icon,
			final boolean changed) {
		// Icons load only for items with a non-empty http_icon and _flags other than 1.
		if (item != null && 
				item._flags != 1 && 
				!TextUtils.isEmpty(item.http_icon)) {
			// An icon that already holds a loaded drawable for the same item is not fetched again.
			if (ImageWorker.isLoadedDrawable(icon.getDrawable()) && !changed) {
				if (DEBUG) Log.d(TAG, "skip already loaded http icon drawable =" + icon.getDrawable());
				return;
			}
			final String url = item.http_icon;

			// Uses a state-list task when a focus or select URL exists; the plain URL is added
			// last with an empty state set after the specific states.
			if (item.http_icon_select != null || item.http_icon_focus != null) {
				final StateListImageFetchTask task = imgFetcher.getTask();
				if (item.http_icon_focus != null) {
					task.addStateUrl(new int[] {
						android.R.attr.state_focused		
					}, item.http_icon_focus);
				}
				if (item.http_icon_select != null) {
					task.addStateUrl(new int[] {
						android.R.attr.state_selected		
					}, item.http_icon_select);
				}
				task.addStateUrl(new int[]{}, url);
				
				setTaskDensity(task);
				
				task.setListener(new ImageFetchListener() {
					
					@Override
					public void OnComplete(int status) {
						if (DEBUG) Log.d(TAG, "OnComplete1 status = " + status + ", thread = " + 
								Thread.currentThread());
						// On status 0 the icon is shown and the row relaid out, posted through
						// leftBtnLine so both run on the view's UI thread.
						if (status == 0) {
							leftBtnLine.post(new Runnable() {
								
								@Override
								public void run() {
									icon.setVisibility(View.VISIBLE);
									leftBtnLine.requestLayout();							
								}
							});
						}
					}
				});
				imgFetcher.loadImage(task, icon);
			} else {
				
				// Single-URL task for items without focus or select variants, with the same
				// completion handling.
				BaseImageFetchTask task = imgFetcher.getBaseTask(url);
				
				setTaskDensity(task);
				
				task.setListener(new ImageFetchListener() {
					
					@Override
					public void OnComplete(int status) {
						if (DEBUG) Log.d(TAG, "OnComplete status = " + status + ", thread = " + Thread.currentThread());
						if (status == 0) {
							leftBtnLine.post(new Runnable() {
								
								@Override
								public void run() {
									icon.setVisibility(View.VISIBLE);
									leftBtnLine.requestLayout();									
								}
							});
						}
					}
				});
				imgFetcher.loadImage(task, icon);
			}
		} else {
			if (DEBUG) Log.d(TAG, "ignore");
		}
	}
	
	/**
	 * Overrides the bitmap density when the screen width differs from targetScreenWidth, a density
	 * delta is set, or the display density has changed; multiplying before dividing keeps
	 * precision, so 240 dpi, target 1920 and width 1280 give 240 * 1920 / 1280 = 360.
	 */
	public void setTaskDensity(ImageFetchTask task) {
		DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
		if(dm.widthPixels != targetScreenWidth || SharedImageFetcher.sDensityDelta != 1.f 
				|| (StbApp.originDensity > 0 && StbApp.originDensity != dm.densityDpi)) {
			int bitmapDensity = dm.densityDpi * targetScreenWidth / dm.widthPixels;
			task.setBitmapDensity(bitmapDensity);
		}
	}
	
	/**
	 * 用于统计页面顶部常驻按钮的用户行为的信息收集
	 * @param i 操作控件的item
	 * @param operateType 操作方式 1 点击 0 聚焦
	 * @param isLeaveLabel 表征是否为离开事件 1 表示离开 0 不是离开
	 */
	private void collectTopBtnWidget(ThemeManager.ButtonItem i, String operateType, int isLeaveLabel) {
		// Events are tracked only while MainActivity is the current activity.
		if (!(StbApp.sApp.getCurrentActivity() instanceof MainActivity)) {
			return;
		}
	    String navigateName = null;
	    // The navigate name comes from the item's collectText option and stays null without
	    // options.
	    if (i != null && i.options != null) {
	        navigateName = i.options.get("collectText");
	        Log.d(TAG, "collectTopBtnWidget: navigateName = " + navigateName);
	    }
	    AppICHelper.Action action = AppICHelper.me.setColumAction(
				40,
				1,
				0,
				0,
				"1",
				"",
				1,
				"4",
				"0131"
		);

        ((AppICHelper.ColunmAction) action).drainageMode = "1";
        ((AppICHelper.ColunmAction) action).columId = HomedDataManager.getColumnID(getContext());
        ((AppICHelper.ColunmAction) action).columName = HomedDataManager.getColumnName(getContext());
        ((AppICHelper.ColunmAction) action).menuID = HomedDataManager.getColumnID(getContext()) + "";
        ((AppICHelper.ColunmAction) action).menuName = HomedDataManager.getColumnName(getContext());
        ((AppICHelper.ColunmAction) action).operateType = operateType;
        // Non-leave events start now; a leave event starts at the previous event's time, so focus
        // at 1000 ms and leave at 4000 ms report start 1000 and end 4000, and with no earlier
        // event it falls back to now.
        long time = isLeaveLabel == 0 || lastStartTime == 0 ? System.currentTimeMillis() : lastStartTime;
        ((AppICHelper.ColunmAction) action).startTime = TimeHelper.getDetailTime(time);
        ((AppICHelper.ColunmAction) action).endTime = isLeaveLabel == 1 ? TimeHelper.getDetailTime(System.currentTimeMillis()) : "";
        // Updated after every tracked event, clicks included, so a leave event pairs with the most
        // recent event before it.
        lastStartTime = System.currentTimeMillis();
        ((AppICHelper.ColunmAction) action).navigateName = navigateName;
        ((AppICHelper.ColunmAction) action).isLeave = isLeaveLabel;
        ((AppICHelper.ColunmAction) action).hostId = "home_top_btn";
        // Each call ends by passing the filled action to trackColumAction.
        AppICHelper.me.trackColumAction(action);
	}
}
