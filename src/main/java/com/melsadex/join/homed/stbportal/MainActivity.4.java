package com.melsadex.join.homed.stbportal;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ColorFilterGenerator;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.util.CollectHelperUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.view.ReorderableLinearLayout;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends ClientActivity implements View.OnClickListener,
		BaseVoiceControlFragment.IDynamicVoiceCommands,
		SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
	static final String TAG = MainActivity.class.getSimpleName() + "_portal";

	SelectorRelativeLayout rootLayout;
	public View topWrap;
	public ViewPager2 contentLayout;

	public View rightWrap;
	Button btnUname;
	ImageView btnUpic;
	TextView timeView, weatherView;
	ImageView netStateView, rankView;
	OttoDongleState state; //if null and dongle_state button present, hide button

	public BgImgView bgImgView;

	public ImageFetcher imgFetcher;
	public MenuEntry currentMenuEntry;

	public boolean isDefaultHome = true;

	ThemeManager.Theme lastTheme;

	private void setColorFilters() {
		if (!isDefaultHome) return;
		boolean isMatchingLabel = true;
		Log.d(TAG, "setColorFilters sPortalColorFilterLabels = " + BusinessConfig.sPortalColorFilterLabels +
				", sPortalColorFilter = "+ BusinessConfig.sPortalColorFilter);
		// With no label list configured, isMatchingLabel stays true and the filter applies on
		// every menu entry.
		if (!TextUtils.isEmpty(BusinessConfig.sPortalColorFilterLabels)) {
			List<String> list = Arrays.asList(BusinessConfig.sPortalColorFilterLabels.split(","));
			isMatchingLabel = currentMenuEntry != null && currentMenuEntry.label != null
					&& list.contains(currentMenuEntry.label.id + "");
			Log.d(TAG, "setColorFilters isMatchingLabel = " + isMatchingLabel + ", list =" + list);
		}
		// The first four values feed adjustColor in order. A shorter list clears the filter.
		if (isMatchingLabel && BusinessConfig.sPortalColorFilter != null && BusinessConfig.sPortalColorFilter.size() >= 4) {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColorFilter(ColorFilterGenerator.adjustColor(BusinessConfig.sPortalColorFilter.get(0).floatValue(),
					BusinessConfig.sPortalColorFilter.get(1).floatValue(), BusinessConfig.sPortalColorFilter.get(2).floatValue(),
					BusinessConfig.sPortalColorFilter.get(3).floatValue()));
			// Type 1 filters rootLayout and the background separately. Any other type filters
			// their common parent instead. In both cases the other layers are cleared so the
			// filter is never applied twice.
			if (BusinessConfig.sPortalColorFilterType == 1) {
				rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, backgroundPaint);
				bgImgView.setLayerType(View.LAYER_TYPE_HARDWARE, backgroundPaint);
				((View) rootLayout.getParent()).setLayerType(View.LAYER_TYPE_NONE, null);
			} else {
				((View) rootLayout.getParent()).setLayerType(View.LAYER_TYPE_HARDWARE, backgroundPaint);
				rootLayout.setLayerType(View.LAYER_TYPE_NONE, null);
				bgImgView.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		} else {
			// This path runs syncVideoHole(null) before all filter layers are dropped.
			syncVideoHole(null);
			View v = (View) rootLayout.getParent();
			if (v.getLayerType() == View.LAYER_TYPE_HARDWARE)
				v.setLayerType(View.LAYER_TYPE_NONE, null);
			rootLayout.setLayerType(View.LAYER_TYPE_NONE, null);
			bgImgView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	public void loadThemeBg(ThemeManager.Theme theme) {
		ThemeManager.ImageItem bgItem = theme.getImgFile("portal_bg");
		// syncBg is true only while bgImgView has no drawable yet, so that flag is set only for
		// the first background load.
		boolean syncBg = bgImgView.getDrawable(null) == null;
		if (bgItem != null) {
			Log.d(TAG, "load portal_bg " + bgItem.url + ", sync = " + syncBg);
			theme.setImageItem(bgItem, bgImgView, null, imgFetcher, syncBg);
		} else {
			Log.d(TAG, "load theme default bg sync = " + syncBg);
			theme.setBackgroundHost(bgImgView, imgFetcher, syncBg);
		}
	}

	private String getTarget() {
		// When the extra is absent, concatenation in bindTopRight yields the key "null_right".
		return isDefaultHome ? "home" : getIntent().getStringExtra("_target_");
	}

	/**
	 * @return true if the scroll message should be hidden
	 */
	public boolean hideScrollMsg(ThemeManager.Theme theme) {
		// Without a theme, only non-default homes hide the marquee.
		if (theme == null) return !isDefaultHome;
		// portalSearchBtnRight wins over any portalNoMarquee setting.
		if (theme.portalSearchBtnRight) {
			Log.w(TAG, "portalSearchBtnRight true conflict with portalNoMarquee, marquee is disabled");
			return true;
		}
		if (isDefaultHome) return theme.portalNoMarquee;
		return theme == ThemeManager.mainTheme || theme.portalNoMarquee;
	}

	public void bindTopRight(ThemeManager.Theme theme) {
		ThemeManager.TitleLine titleRightLine = ThemeManager.getTitleLine(getTarget() + "_right", null);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rightWrap.getLayoutParams();
		if (titleRightLine != null && titleRightLine.margin != null)
			ThemeWidgetBuilder.setMargin(lp, titleRightLine.margin);
		else {
			// Default margins apply when the theme gives none for this line.
			ThemeWidgetBuilder.setMargin(lp, 0, 0, 73, 10);
		}
		lp = (ViewGroup.MarginLayoutParams) topWrap.getLayoutParams();
		lp.height = SysUtils.dp2px(72);
		if (titleRightLine != null) {
			ThemeManager.ButtonItem topItem = titleRightLine.getOtherView("top_wrap");
			if (topItem != null && topItem.bounds != null) {
				int rawHeight = topItem.bounds.height();
				lp.height = SysUtils.dp2px(rawHeight);
				// Content height is what remains of a 720dp-high screen under the top bar. For
				// example, a top_wrap 72 high gives 648dp. Layout is redone only when this value
				// changes.
				int newHeight = SysUtils.dp2px(720 - rawHeight);
				if (newHeight != contentLayout.mChildFixedHeight) {
					contentLayout.setPadding(0, lp.height, 0, 0);
					View title_clip = findViewById(R.id.title_clip);
					if (title_clip != null) {
						// Half the top bar height, kept between 15 and 30 dp. For example, 40
						// gives 20, 100 gives 30 and 20 gives 15.
						int pad = SysUtils.dp2px(Math.max(15, Math.min(30, rawHeight / 2)));
						title_clip.setPadding(0, pad, 0, pad);
						Log.d(TAG, "update top_wrap title_clip padding = " + pad);
					}
					View contentLayoutParent = (View) contentLayout.getParent();
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentLayoutParent.getLayoutParams();
					// A negative margin pulls the content parent up under the top bar. The extra
					// 10dp applies only when rawHeight is at least 10.
					mlp.topMargin = -lp.height - SysUtils.dp2px(rawHeight < 10 ? 0 : 10);
					contentLayoutParent.setLayoutParams(mlp);
					Log.d(TAG, "update top_wrap contentParent.topMargin = " + mlp.topMargin +
							", height = " + lp.height + ", childFixedHeight = " +
							contentLayout.mChildFixedHeight + ", newHeight = " + newHeight);
					// This is updated after the log, so the log shows the old and new heights side
					// by side.
					contentLayout.mChildFixedHeight = newHeight;
					// re-set the adapter so the pager measures its children with the new fixed height
					if (contentLayout.getAdapter() != null)
						contentLayout.setAdapter(new ContentAdapter(),
								contentLayout.getCurrentItem());
				}
			}
		}

		Set<String> localTags =
				new HashSet<>(Arrays.asList("rank_icon", "net_state", "weather", "time"));

		Log.d(TAG, "bindTopRight " + rightWrap + ", titleLIne=" + titleRightLine);
		if (titleRightLine != null && titleRightLine.left_btns != null
				&& rightWrap instanceof ReorderableLinearLayout) {
			ReorderableLinearLayout wrap = (ReorderableLinearLayout) rightWrap;
			wrap.setClipChildren(false);
			List<View> views = new ArrayList<>(titleRightLine.left_btns.size());
			for (ThemeManager.ButtonItem item : titleRightLine.left_btns) {
				View view = rightWrap.findViewWithTag(item.tag);
				Log.d(TAG, "bindTopRight tag=" + item.tag +
						", focusable=" + item.focusable +
						", contains=" + localTags.contains(item.tag) + ", view=" + view);
				if (view == null) {
					//fall back to the held view references
					if (TextUtils.equals(item.tag, "net_state") && netStateView != null)
						view = netStateView;
					else if (TextUtils.equals(item.tag, "time") && timeView != null)
						view = timeView;
					else if (TextUtils.equals(item.tag, "weather") && weatherView != null)
						view = weatherView;
				}
				// Views with a local tag and no bg are only restyled in place. All other items are
				// built if missing and get fresh layout params and styles.
				if (localTags.contains(item.tag) && item.bg == null && view != null) {
					if (view instanceof TextView) {
						ThemeWidgetBuilder.setTextStyle(theme, item, (TextView) view);
						ThemeWidgetBuilder.setPadding(view, item);
					}
					if (item.margin != null)
						ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams) view.getLayoutParams(), item.margin);
				} else {
					if (view == null) {
						view = ThemeWidgetBuilder.buildButton(this, theme, theme.textDp24);
					}
					// Only visibility 0 hides the item. Any other value shows it.
					view.setVisibility(item.visibility == 0 ? View.GONE : View.VISIBLE);
					view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					view.setTag(item.tag);
					if (view instanceof TextView) {
						ThemeWidgetBuilder.setTextStyle(theme, item, (TextView) view);
						ThemeWidgetBuilder.setBgStyle(
								view, theme, item, 0);
					}
					else {
						ThemeWidgetBuilder.setButtonStyle(
								view, theme, item, 0);
						ThemeWidgetBuilder.setButtonText(view, item);
					}
					if (item.margin != null)
						ThemeWidgetBuilder.setLayoutBounds(item, view);
					if (item.focusable) {
						final ThemeManager.ButtonItem fItem = item;
						Log.d(TAG, "tag=" + item.tag + ", intent=" + item.intent);
						view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean b) {
								// Gaining focus reports 0 and losing it reports 1. A click reports
								// with "1".
								if (b) CollectHelperUtils.collectTopBtnWidget(item, "0", 0, MainActivity.this);
								else CollectHelperUtils.collectTopBtnWidget(item, "0", 1, MainActivity.this);
							}
						});
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A bad intent string or a failure to run it is logged, so a click
								// never throws out of the handler.
								try {
									CollectHelperUtils.collectTopBtnWidget(item, "1", 0, MainActivity.this);
									if (!TextUtils.isEmpty(fItem.intent))
										LocalIntentUtils.runIntentUri(MainActivity.this, Uri.parse(fItem.intent), MainActivity.this);
								} catch (Exception e) {
									Log.w(TAG, "failed to exe " + fItem.intent, e);
								}
							}
						});
					}
				}
				Log.d(TAG, "View with tag " + item.tag + ", view=" + view + ", view.getParent()=" + view.getParent());
				views.add(view);
			}
			Log.d(TAG, "rightWrap btns=" + titleRightLine.left_btns.size() + ", views=" +
					views.size() + ", hasFocus = " + rightWrap.hasFocus());

			// While rightWrap holds focus, the wrap takes focus itself and blocks its children, so
			// replacing them cannot move focus out of rightWrap. Afterwards children become
			// focusable again and the second requestFocus passes focus back to one of them.
			if (rightWrap.hasFocus()) {
				rightWrap.setFocusable(true);
				wrap.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rightWrap.requestFocus();
				wrap.resetViews(views);
				wrap.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				rightWrap.setFocusable(false);
				rightWrap.requestFocus();
			}
			else wrap.resetViews(views);
			// Without a known dongle state, the dongle_state button is hidden.
			if (state != null) onDongleStateChange(state);
			else {
				View view = rightWrap.findViewWithTag("dongle_state");
				if (view != null) view.setVisibility(View.GONE);
			}
			OttoUtils.registerOnUiThread(ottoGeneric);
		}
	}


	private void setLeftIcon(TextView btn, ThemeManager.Theme theme, int iconRes) {
		// Hidden buttons keep their current drawables.
		if (btn.getVisibility() != View.VISIBLE)
			return;
		Drawable icon = getResources().getDrawable(iconRes);
		icon = DrawableCompat.wrap(icon);
		// The icon is tinted with the focus color when focused and the normal color otherwise.
		DrawableCompat.setTintList(icon, ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
		btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	public void bindUserInfo() {
		// User info is shown only on the default home with display enabled. Otherwise name and
		// picture are cleared.
		if (BusinessConfig.sPortalUserDisplay == 0 || !isDefaultHome) {
			btnUname.setText(null);
			btnUpic.setImageDrawable(null);
			return;
		}

		// With label switching and exactly one user, the current name and picture are left as they
		// are.
		if (BusinessConfig.sEnableUserLabelSwitch && StbApp.sHome != null && StbApp.sHome.user_list.size() == 1)
			return;
		User user = StbApp.currentUser;
		Log.d(TAG, "bindUserInfo user=" + user);

		if (user != null) {
			// The login's user_id is copied onto the user before commonOp sees it.
			if (StbApp.currentLogin != null)
				user.user_id = StbApp.currentLogin.user_id;
			Object retObj = StbApp.sApp.mOpApp.commonOp(53, new Object[]{user});
			// A null result falls back to the configured display name. Any other result must be a
			// String.
			if (retObj == null) btnUname.setText(user.getDisplayName(BusinessConfig.sUserDisplayName));
			else btnUname.setText((String) retObj);
			// Icon overrides take precedence over the remote icon and replace the name with a
			// fixed label.
			if (user._iconTagOverride != null) {
				StaticResources.setTagForView(user._iconTagOverride, btnUpic);
				btnUname.setText("个人中心");
			}
			else if (user._iconOverride != null) {
				btnUpic.setImageDrawable(user._iconOverride);
				btnUname.setText("个人中心");
			}
			else if (lastTheme != null && !lastTheme.portalNoUserInfo && user.icon_url != null)
				imgFetcher.loadImage(user.icon_url.get("140x140"), btnUpic);
			if (BusinessConfig.sPortalEnableRankView)
				rankView.setVisibility(StaticResources.setTagForView("rank_" + user.rank_id, rankView) ?
						View.VISIBLE : View.GONE);
			else
				rankView.setVisibility(View.GONE);
		}
	}

	/**
	 * @param v       target view
	 * @param isUpPic if true set a fixed top margin, otherwise clear the top margin and use a fixed top padding
	 */
	public void handleTopEdgeView(View v, boolean isUpPic) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if (isUpPic) {
			lp.topMargin = StbApp.dp2px(27);
			v.setPadding(v.getPaddingLeft(), v.getPaddingBottom(), v.getPaddingRight(), v.getPaddingBottom());
		} else {
			int dp32 = StbApp.dp2px(31);
			lp.topMargin = 0;
			v.setPadding(v.getPaddingLeft(), dp32, v.getPaddingRight(), v.getPaddingBottom());
		}
	}
}
