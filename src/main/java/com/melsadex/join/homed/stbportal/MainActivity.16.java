package com.melsadex.join.homed.stbportal;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.user.jx.utils.ToastHelper;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.widget.RoundedImageView;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends ClientActivity implements View.OnClickListener,
		BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder,
		BaseTreeNavMediaDataSource.ITreeNavMediaCallback {

	static final String TAG = MainActivity.class.getSimpleName() + "_portal";

	/**
	 * Pages come from menuList, so the menu list must be set before the adapter is used and must
	 * change only through it.
	 */
	class ContentAdapter extends FragmentPagerAdapter {
		public ContentAdapter() {
			super(MainActivity.this);
		}

		@Override
		public Object getItem(int position) {
			// getCount equals the real count, so the modulo leaves positions unchanged; an empty
			// menuList would throw here on division by zero.
			MenuEntry entry = menuList.get(position % getRealCount());
			// When this is not the default home, FragmentFactory.createFragment is used; otherwise
			// FragmentFactory.getFragment is used.
			if (!isDefaultHome) {
				return FragmentFactory.createFragment(entry);
			}
			return FragmentFactory.getFragment(entry);
		}

		@Override
		public long getItemId(int position) {
			// Ids repeat with the menu size, for example 7 % 5 = 2; the check stops a division by
			// zero when the menu is empty.
			if (getRealCount() > 0) {
				return super.getItemId(position) % getRealCount();
			}
			return position;
		}

		public int getRealCount() {
			return menuList.size();
		}

		@Override
		public int getCount() {
			int size = getRealCount();
			return size;
		}

		@Override
		public int getItemPosition(Object object) {
			Log.d(TAG, "getItemPosition object = " + object);
			// This has a side effect: it stores the content height of the current menu, in dp, for
			// every page it checks.
			int position = titlePager.getCurrentItem();
			MenuEntry currentMenu = menuList.get(position % menuList.size());
			// The pixel height is turned into dp, for example 720 px at density 2.0 gives 360.
			currentMenu.contentHeight = (int) (contentLayout.mChildFixedHeight / getResources().getDisplayMetrics().density);
			Log.d(TAG, "getItemPosition contentHeight = " + currentMenu.contentHeight);

			if (object instanceof FragmentFactory.IPortalFragment) {
				FragmentFactory.IPortalFragment fragment = (FragmentFactory.IPortalFragment) object;
				MenuEntry entry = fragment.getMenuEntry();
				int index = findMenuEntry(currentMenu, entry);
				Log.d(TAG, "getItemPosition entry = " + entry + ", isFoldMenu = " + entry.isFoldMenu + ", currentMenu = "
						+ currentMenu + ", index = " + index + ", position = " + position);
				// Only fold-menu pages that belong to the current menu's fold list are rebuilt;
				// every other page keeps the default position.
				if (entry.isFoldMenu && index != -1) {
					// POSITION_NONE: the page is rebuilt
					return -2;
				}
			}
			return super.getItemPosition(object);
		}

		/**
		 * Returns the index of the first fold entry whose id and name both match, or -1 if there
		 * is no fold list or no match.
		 */
		int findMenuEntry(MenuEntry currentMenu, MenuEntry target) {
			if (currentMenu != null && currentMenu.foldMenuEntries != null) {
				for (int i = 0; i < currentMenu.foldMenuEntries.size(); i++) {
					MenuEntry menuEntry = currentMenu.foldMenuEntries.get(i);
					if (TextUtils.equals(menuEntry.id, target.id)
							&& TextUtils.equals(menuEntry.name, target.name)) {
						return i;
					}
				}
			}
			return -1;
		}
	}

	public class TitleAdapter extends ArrayPagerAdapter<MenuEntry> implements View.OnClickListener,
			ViewPager2.FastRebind, View.OnFocusChangeListener {

		// Looks up the background by theme and entry, then by entry, then by key alone
		private Drawable getFoldMenuBg(MenuEntry entry, ThemeManager.Theme theme, String rendundBtnIconBgKey) {
			// For theme "t1", entry "e1" and key "k", the lookups are "t1_e1_k", then "e1_k", then
			// "k".
			String bgKey = theme.id + "_" + entry.id + "_" + rendundBtnIconBgKey;
			Drawable drawable = theme.syncGetImgOrGradient(bgKey);
			if (drawable != null) {
				return drawable;
			}
			bgKey = entry.id + "_" + rendundBtnIconBgKey;
			drawable = theme.syncGetImgOrGradient(bgKey);
			if (drawable != null) {
				return drawable;
			}
			return theme.syncGetImgOrGradient(rendundBtnIconBgKey);
		}

	}

	class WeatherReq {
		public String accesstoken;
		public String[] type;
		public String[] code;
		public int resource;
	}

	public static class ExtUser extends User {
		/**
		 * Transient keeps these runtime-only fields out of serialization.
		 */
		public transient Drawable _drawable;
		public transient Intent _intent;
		public transient RespLabelList.ComboItem _userLabel;

		public ExtUser(Drawable drawable, String name, Intent action) {
			this.nick_name = name;
			this._drawable = drawable;
			this._intent = action;
		}

		public ExtUser(RespLabelList.ComboItem userLabel) {
			this.nick_name = userLabel.name;
			// Without a poster list, icon_url stays null and getView shows _drawable instead.
			if (userLabel.posterlist != null) {
				this.icon_url = new HashMap<String, String>();
				this.icon_url.put("140x140", userLabel.posterlist.getUrl(true, "140x140"));
			}
			this._userLabel = userLabel;
		}
	}

	public static class SpecialExtUserAction extends User {
		public transient Drawable _iconDrawable;

		public SpecialExtUserAction(String name, long id, Drawable iconDrawable) {
			this(name, id, iconDrawable, null, null);
		}

		public SpecialExtUserAction(String name, long id, Drawable iconDrawable, ThemeManager.ImageItem iconFile,
				String intentFile) {
			super();
			this.user_name = name;
			this.user_id = id;
			this._iconDrawable = iconDrawable;
		}
	}

	/**
	 * Shows one line of users starting at offset; moving focus left or right past the edge scrolls
	 * by one item.
	 */
	public class TopUserListAdapter extends FlowAdapterLayout.FlowAdapter implements View.OnClickListener,
			WeightGridLayout.OnUnhandledFocusDirectionListener {
		List<User> items;
		int offset = 0;

		public TopUserListAdapter(List<User> list) {
			items = list;
			allowLastHalfDisplayedChild = true;
		}

		@Override
		public int getMaxLines() {
			return 1;
		}

		public void setOffset(int offset) {
			// The view is refreshed only when the offset really changes.
			if (this.offset != offset) {
				this.offset = offset;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getLineHeight() {
			ThemeManager.Theme theme;
			// Uses the last applied theme and falls back to the main theme before one is set.
			if (lastTheme != null) {
				theme = lastTheme;
			} else {
				theme = ThemeManager.mainTheme;
			}
			boolean isImageFocus = theme.isImageFocus() && !theme.noFocusFrameForText;
			return StbApp.dp2px(isImageFocus ? BusinessConfig.sPortalTopUserListImageFocusLineHeight
					: BusinessConfig.sPortalTopUserListLineHeight);
		}

		@Override
		public int getCount() {
			// Both the count and getItem are relative to offset, so position 0 is items[offset].
			return items.size() - offset;
		}

		int getRealCount() {
			return items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(offset + position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getXSpace() {
			return StbApp.dp2px(BusinessConfig.sPortalTopUserListXSpace);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View finalView;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_user_lite, null);
			}
			User data = getItem(position);
			final TextView textview = (TextView) convertView.findViewById(R.id.name);
			ImageView icon = (ImageView) convertView.findViewById(tvkit.item.R.id.icon);

			ThemeManager.Theme theme;
			if (lastTheme != null) {
				theme = lastTheme;
			} else {
				theme = ThemeManager.mainTheme;
			}
			if (!BusinessConfig.sPortalIsShowUserIcon) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				if (icon instanceof RoundedImageView) {
					((RoundedImageView) icon).setRadius(SysUtils.dp2px(BusinessConfig.sPortalUserIconCorner));
				}
			}

			textview.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			textview.setTypeface(theme.primaryTypeface);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

			ThemeManager.ButtonItem button = ThemeManager.getButton("portal_top_user");
			if (button != null) {
				ThemeWidgetBuilder.setTextStyle(theme, button, textview);
				ThemeWidgetBuilder.setPadding(textview, button);
			}

			// The anonymous drawable host below needs a final reference, because the background
			// can arrive later.
			finalView = convertView;

			// A non-null result means the item view was already customised elsewhere
			Object ext_data = StbApp.sApp.mOpApp.commonOp(87, this, convertView, position);
			// The default focus background is set only when the hook returned null.
			if (ext_data == null) {
				if (theme.portalSearchFocusId != null) {
					StaticResources.setTagForHost("top_btn_bg", new IDrawableHost() {

						@Override
						public Drawable getDrawable(String tag) {
							return null;
						}

						@Override
						public void setDrawable(String tag, Drawable drawable) {
							if (drawable != null) {
								finalView.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(0),
										StaticResources.clone(drawable)));
							} else {
								finalView.setBackgroundDrawable(null);
							}
						}

						@Override
						public Resources getResources() {
							return null;
						}

					}, null);
				} else {
					convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0),
							new ColorDrawable(0)));
				}
			}

			if (data instanceof ExtUser) {
				ExtUser extUser = (ExtUser) data;
				if (extUser.icon_url != null) {
					imgFetcher.loadImage(data.icon_url.get("140x140"), icon);
				} else {
					icon.setImageDrawable(extUser._drawable);
				}
				textview.setText(data.getDisplayName(BusinessConfig.sUserDisplayName));
			} else if (data instanceof SpecialExtUserAction) {
				SpecialExtUserAction extUser = (SpecialExtUserAction) data;
				icon.setImageDrawable(extUser._iconDrawable);
				textview.setText("新建成员");
			} else if (data.user_id == -2) {
				icon.setImageDrawable(StaticResources.buildIcon(32, 32, Color.parseColor("#FFFFFF"), 30,
						getString(R.string.iconfont_qr_scan), Color.parseColor("#78aa46")));
				textview.setText(StringConfig.sPortalCode);
			} else if (data._iconTagOverride != null) {
				StaticResources.setTagForView(data._iconTagOverride, icon);
				textview.setText("个人中心");
			} else if (data._iconOverride != null) {
				icon.setImageDrawable(data._iconOverride);
				textview.setText("个人中心");
			} else {
				imgFetcher.loadImage(data.icon_url.get("140x140"), icon);
				Object nameOverride = StbApp.sApp.mOpApp.commonOp(53, data);
				if (nameOverride == null) {
					textview.setText(data.getDisplayName(BusinessConfig.sUserDisplayName));
				} else {
					textview.setText((String) nameOverride);
				}
			}

			// onClick reads the user back from this tag.
			convertView.setTag(data);
			convertView.setOnClickListener(this);
			return convertView;
		}

		@Override
		public boolean onUnhandledDirection(int direction) {
			// Scrolling left stops at offset 0.
			if (direction == View.FOCUS_LEFT && offset > 0) {
				offset--;
				notifyDataSetChanged();
				return true;
			}
			if (direction == View.FOCUS_RIGHT) {
				Log.d("FlowAdapter", "direction right offset=" + this.offset + ", displayNum=" + this.displayedItemNum
						+ ", total=" + this.getRealCount());
				// Scrolling right stops once the last item is visible; with 6 items and 4 shown,
				// the offset goes no higher than 2.
				if (this.offset + this.displayedItemNum < this.getRealCount()) {
					this.offset++;
					notifyDataSetChanged();
					return true;
				} else {
					Object ext = StbApp.sApp.mOpApp.commonOp(72, MainActivity.this);
					// A non-null hook result returns false, so the key is handled in the usual way
					// and no shake happens.
					if (ext != null) {
						return false;
					}
					// End of the list: shake the focused area
					View view;
					if (contentLayout.hasFocus()) {
						view = contentLayout.getCurrentView();
					} else {
						view = rootLayout;
					}
					// The title pager takes precedence over the content page, and the content page
					// over the root layout.
					view = titlePager.hasFocus() ? titlePager : view;
					shaker.onKey(view, getCurrentFocus(), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
					return true;
				}
			}
			return false;
		}

		@Override
		public void onClick(View view) {
			final User user = (User) view.getTag();
			// Only super users may open the portal mode switch; everyone else gets an error toast.
			if (user instanceof SpecialExtUserAction) {
				if (StbApp.currentLogin.is_super_user == 0) {
					ToastHelper.showToast(getApplicationContext(), ToastHelper.ToastLevel.TOAST_LEVEL_ERROR,
							"对不起，您没有权限，请联系管理员！");
				} else {
					Intent intent = EntryRouter.getThemeIntent(PortalModeSwitchActivity.class);
					startActivity(intent);
				}
				return;
			}

			// Tapping the current user opens the user center unless the account is a playlist
			// account; no verification is asked for.
			if (user.user_id == HomedDataManager.getUserId()) {
				if (!PlaylistManager.isPlaylistAccount()) {
					Intent ua = EntryRouter.getUserCenter();
					ua.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainActivity.this.startActivity(ua);
				}
			} else {
				AccountAdminManager.VerifyResult action = new AccountAdminManager.VerifyResult() {

					@Override
					public void onVerifyResult(boolean ok) {
						if (ok) {
							Log.d(TAG, "33333333");
							if (user instanceof ExtUser) {
								ExtUser extUser = (ExtUser) user;
								// A non-null result from hook 88 means the click was handled
								// there; otherwise the stored intent is used first, then the label
								// switch.
								if (StbApp.sApp.mOpApp.commonOp(88, extUser) == null) {
									if (extUser._intent != null) {
										startActivity(extUser._intent);
									} else if (extUser._userLabel != null) {
										StbApp.sApp.switchUserMode(extUser._userLabel);
										Messager.show(StringConfig.sSwitchingUserData, 2000);
									}
								}
							} else if (user.user_id == -1) {
								startActivity(EntryRouter.getThemeIntent("face_login"));
							} else if (user.user_id == -2) {
								Intent qrCode = EntryRouter.getThemeIntent("qr_code");
								if (qrCode != null) {
									startActivity(qrCode);
								}
							} else {
								Log.d(TAG, "88888888888");
								if (BusinessConfig.sEnableUserLabelSwitch) {
									// The pending URL is cleared before switching user when label
									// switching is enabled.
									pendingCurrentUrl = null;
								}
								// A non-null result from hook 184 skips the default user switch.
								if (StbApp.sApp.mOpApp.commonOp(184, user) == null) {
									StbApp.sApp.switchUser(user.user_name, null);
									Messager.show(StringConfig.sSwitchingUserData, 2000);
								}
							}
						}
					}
				};

				// Switching to another user always passes through a check first: the adult check
				// for playlist accounts, otherwise the child-lock password.
				if (PlaylistManager.isPlaylistAccount()) {
					Log.d(TAG, "999999999");
					PlaylistManager.verifyAdult(action);
				} else {
					Log.d(TAG, "1010101010101");
					// When the option "jl_verify.lock" is 1, the password prompt is skipped and
					// the switch goes ahead at once.
					if (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 1) {
						action.onVerifyResult(true);
					} else {
						AccountAdminManager.get().verifyChildLockPwd(2, action);
					}
				}
			}
		}
	}

	public boolean isDefaultHome = true;
	public ViewPager2 titlePager;
	public ViewPager2 contentLayout;
	public List<MenuEntry> menuList;
	public String pendingCurrentUrl;

	ThemeManager.Theme lastTheme;

	SelectorRelativeLayout rootLayout;

	AnimUtils.ShakeAnimator shaker;
	public ImageFetcher imgFetcher;
}
