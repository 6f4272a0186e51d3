/*
 * Builds the device-information screen: a left-hand menu of sub-pages, each paired with a content
 * provider that assembles a single scrollable view of labelled values. The outer fragment fills
 * currentMenuItemList from a configured custom menu or a fixed default of four entries, and then
 * signals its uiHandler. Each nested provider checks parentData, builds its rows with
 * LayoutBuilder (or inflates a layout), and stores the root view in its item. It then replaces
 * currentContentList with that one item and signals uiHandler. Values come from system properties,
 * Build fields, the dongle protocol, the smit device utilities and an asynchronous cloud
 * release-info call, so many rows are created empty and filled later by callbacks.
 */
package com.melsadex.join.homed.operator.usb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;

import com.melsadex.join.homed.operator.ble.BTDevicesMenu;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_X;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_X;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.ImageItem;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu fragment whose entries name a data provider class and a UI class by string, so the nested
 * providers below are looked up through these class names rather than called directly.
 */
public class DeviceInfo extends SuperDataProviderFragment {
	private static String TAG = DeviceInfo.class.getSimpleName();
	Theme theme;
	/**
	 * The theme is resolved before the menu is built so it is available once the activity exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		theme = ThemeManager.forContext(getActivity());
		Log.d(TAG, "onActivityCreated");
		getCurrentMenuList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rebuilds the menu list from scratch on every call, so repeated calls never append duplicate
	 * entries.
	 */
	@Override
	public void getCurrentMenuList() {
		currentMenuItemList.clear();
		//自定义扩展
		List<MenuLabel> list = BusinessConfig.getCustomMenu("device_info_left_menu");
		Log.d(TAG, "getCurrentContentList list = " + list);
		// A custom menu with at least one label replaces the defaults entirely; a null or empty
		// list falls through to the four built-in entries.
		if (list != null && list.size() > 0) {
			BaseMenuItem listMenu;
			for (int i = 0; i < list.size(); i++) {
				listMenu = new BaseMenuItem();
				listMenu.topTitleName = list.get(i).titleName;
				listMenu.dataClassName = list.get(i).dataClass;
				listMenu.uiClassName = list.get(i).uiClass;
				listMenu.menuName = list.get(i).name;
				currentMenuItemList.add(listMenu);
			}
		} else {
			// All four default entries share the same top title and the same CommonFragment_X UI
			// class; only the data provider class and the menu name differ.
			BaseMenuItem listMenu = new BaseMenuItem();
			listMenu.topTitleName = "本机信息";
			listMenu.dataClassName = NativeInfo.class.getName();
			listMenu.uiClassName = CommonFragment_X.class.getName();
			listMenu.menuName = "本机信息";
			currentMenuItemList.add(listMenu);

			listMenu = new BaseMenuItem();
			listMenu.topTitleName = "本机信息";
			listMenu.dataClassName = SoftTerminal.class.getName();
			listMenu.uiClassName = CommonFragment_X.class.getName();
			listMenu.menuName = "软终端";
			currentMenuItemList.add(listMenu);

			listMenu = new BaseMenuItem();
			listMenu.topTitleName = "本机信息";
			listMenu.dataClassName = BTDevicesMenu.RCList.class.getName();
			listMenu.uiClassName = CommonFragment_X.class.getName();
			listMenu.menuName = "遥控器";
			currentMenuItemList.add(listMenu);

			listMenu = new BaseMenuItem();
			listMenu.topTitleName = "本机信息";
			listMenu.dataClassName = Terminal.class.getName();
			listMenu.uiClassName = CommonFragment_X.class.getName();
			listMenu.menuName = "端子";
			currentMenuItemList.add(listMenu);

		}
		// Removing any pending message 1 before sending a new one keeps at most one refresh
		// queued, even if the menu is rebuilt several times quickly.
		uiHandler.removeMessages(1);
		uiHandler.sendEmptyMessage(1);
	}

	/**
	 * Adds a focusable row with the label on the left and returns the right-aligned value view.
	 */
	private static TextView addLabelValue(Theme theme, LayoutBuilder lb, String label, int labelMax) {
		LayoutBuilder line = lb.add(LinearLayout.class).layout(LayoutParams.MATCH_PARENT, 80)
				.orientation(LinearLayout.HORIZONTAL).padding(40, 0, 45, 0)
				.focusable(true).bg(theme.getStateListBgDrawable(0f, false)).gravity(Gravity.CENTER_VERTICAL)
				.margin(0, 0, 0, 5);

		// dupParentState makes the label take the row's focus state, so the text colour state list
		// changes together with the background when the row gains focus.
		line.addText(TextView.class, false).text(label).size(theme.textDp30).color(theme.getTextColorList(false))
				.singleLine(true).maxWidth(labelMax).layout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).dupParentState(true).attach().margin(0, 10, 0, 0);

		// Width 0 with weight 1 lets the value take all space the label leaves, and right gravity
		// pushes its text to the far edge; both texts share the same maxWidth.
		TextView textView = (TextView) line.addText(TextView.class, false).size(theme.textDp30).color(theme.getTextColorList(false)).singleLine(true)
				.maxWidth(labelMax).layout(0, LayoutParams.WRAP_CONTENT).dupParentState(true).gravity(Gravity.RIGHT).attach().weight(1f).getView();
		return textView;
	}

	/**
	 * Applies the theme background and text style to views from an inflated layout, matching the
	 * rows built by addLabelValue. A null theme leaves all views as they are, and each view
	 * argument may be null independently.
	 */
	private static void setViewStyle(Theme theme, View boxView, TextView titleView, TextView valueView) {
		if (theme == null) {
			return;
		}
		if (boxView != null) {
			boxView.setBackgroundDrawable(theme.getStateListBgDrawable(0f, false));
		}
		if (titleView != null) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
			titleView.setTextColor(theme.getTextColorList(false));
		}
		if (valueView != null) {
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
			valueView.setTextColor(theme.getTextColorList(false));
		}
	}

	/**
	 * Sets the title of a line from the inflated layout, styles it and returns its value view.
	 */
	private static TextView setLabelLine(Theme theme, View view, int llId, int tvIdTitle, int tvIdValue, String title) {
		View itemView = view.findViewById(llId);
		TextView titleView = (TextView) view.findViewById(tvIdTitle);
		// An empty or null title keeps whatever text the layout already holds for that line.
		if (titleView != null && !TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		TextView valueView = (TextView) view.findViewById(tvIdValue);
		setViewStyle(theme, itemView, titleView, valueView);
		return valueView;
	}

	/**
	 * The left margin of 43 + 10 = 53 sets the section title apart from the rows below it.
	 */
	private static void addTitle(Theme theme, LayoutBuilder lb, String title) {
		lb.addText(TextView.class).color(theme.primaryTextColor).size(theme.textDp30).text(title)
				.layout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).margin(43 + 10, 0, 0, 20);
	}

	/**
	 * Asks the cloud service asynchronously for the release tag and time of a release id and
	 * writes the result into tv. prefixName does two jobs: it is the fallback text when no tag
	 * comes back, and it picks how the text is decorated.
	 */
	private static void getReleaseInfo(String id, String prefixName, final TextView tv, final Theme theme) {
		Log.d(TAG, "getReleaseInfo id = " + id + ", prefix = " + prefixName);
		ServiceHelper sHelper = ServiceHelper.createOneHelper();
		sHelper.setSerializerType(ServiceHelper.SerializerType.TEXT);
		sHelper.setContentType("application/json; charset=UTF-8");
		// Every call creates its own helper, so several release lookups from one page run
		// independently of one another.
		sHelper.setRootUrl(CloudApi.HOST_CLOUD_SECURE + "/s/todolist/git");
		// The id is inserted verbatim between quotes, so it must contain no quote or backslash for
		// the body to stay valid JSON. A null id becomes the literal text null.
		String body = "{\n" +
				"    \"action\":\"get_release_info\",\n" +
				"    \"id\":\"" + id + "\"}";
		// The handler runs when the response arrives, after the calling page has already been
		// built. It writes straight into the TextView passed in.
		sHelper.callServiceAsync(StbApp.sApp, body, String.class, new ServiceHelper.ResponseHandlerT<String>() {
			@Override
			public void onResponse(boolean succ, String data) {
				Log.d(TAG, "getReleaseInfo result = " + data);
				String tag = null;
				String time = null;
				// Parsing errors, including a missing result object, are caught and printed. Tag
				// and time keep whatever values were read before the failure.
				if (!TextUtils.isEmpty(data)) {
					try {
						JSONObject json = new JSONObject(data);
						json = json.optJSONObject("result");
						tag = json.optString("tag");
						time = json.optString("time");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "getReleaseInfo tag = " + tag + ",IPANEL_RELEASE_ID = a16fc9530e97a8cc68c2cc65dc280c06,releaseId = " + id);
				// With no tag the raw prefix is shown. For example, a failed lookup for the mini
				// release shows mini.release as its value.
				if (TextUtils.isEmpty(tag)) {
					tag = prefixName;
				}

				// For the mini release the time is appended in parentheses. For example, tag 1.0.3
				// with time 1200 becomes 1.0.3(1200). An empty time leaves the tag bare.
				if (TextUtils.equals("mini.release", prefixName)) {
					if (!TextUtils.isEmpty(time)) {
						tag = tag + "(" + time + ")";
					}
					Log.d(TAG, "getReleaseInfo tag = " + tag + ",time = " + time);
					StringConfig.fitText(tv, tag, theme.textDp30, 560, theme.textDp18);
				}
				// The fixed release id used as a prefix gets a fixed version suffix in
				// parentheses. Every other prefix, including mini.release, falls to the else
				// branch, which writes the possibly decorated tag again.
				if (TextUtils.equals("a16fc9530e97a8cc68c2cc65dc280c06", prefixName)) {
					StringConfig.fitText(tv, tag + "(2.0.0-20250829150409)", theme.textDp30, 560, theme.textDp18);
				} else {
					StringConfig.fitText(tv, tag, theme.textDp30, 560, theme.textDp18);
				}
			}
		});
	}

	/**
	 * Reverses the order of colon-separated groups. For example, AA:BB:CC:DD:EE:FF becomes
	 * FF:EE:DD:CC:BB:AA. Null or empty input returns null, and a string without colons comes back
	 * unchanged.
	 */
	public static String reverseMacAddress(String mac) {
		Log.d(TAG, "reverseMacAddress macAddress = " + mac);
		if (TextUtils.isEmpty(mac)) {
			return null;
		}
		// String.split drops trailing empty groups, so AA:BB: splits into two parts and returns
		// BB:AA.
		String[] split = mac.split(":");
		StringBuilder reversed = new StringBuilder();
		for (int i = split.length - 1; i >= 0; i--) {
			reversed.append(split[i]);
			if (i != 0) {
				reversed.append(":");
			}
		}
		return reversed.toString();
	}

	/**
	 * Provider for the dongle (terminal) page: its MAC, serial number, ROM and partition versions,
	 * plus the smit device's CAID and ROM version.
	 */
	public static class Terminal extends CommonDataProvider_X {
		Theme theme;
		ContentItemX item = new ContentItemX();

		/**
		 * Builds the whole page synchronously and leaves several values to be filled by the dongle
		 * callback and the release lookup. It returns early without touching the content list when
		 * there is no parent or activity.
		 */
		@Override
		public void getCurrentContentList() {
			if (null == parentData) {
				Log.d(TAG, "getCurrentContentList parentData is null");
				return;
			}
			Context context = parentData.getActivity();
			if (null == context) {
				return;
			}
			theme = ThemeManager.forContext(context);
			LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class)
					.orientation(LinearLayout.VERTICAL).padding(0, 40, 0, 0);
			String titleName = BusinessConfig.getExtOption("terminal.title", "端子信息");
			Log.d(TAG, "titleName = " + titleName);
			addTitle(theme, lb, titleName);
			//content box
			LayoutBuilder box = lb.add(LinearLayout.class)
					.orientation(LinearLayout.VERTICAL)
					.layout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
					.padding(30, 8, 30, 0)
			;

			// The background image is optional; a theme without device_info_bg leaves the box with
			// no image.
			ImageItem imageItem = theme.getImgFile("device_info_bg");
			Log.d(TAG, "imageItem = " + imageItem);
			if (imageItem != null) {
				theme.loadImage((View) box.getView(), imageItem, ThemeManager.sImageFetcher);
			}
			// Reports DPAD_UP as handled even when the scroll view could not scroll, so the up key
			// is consumed here instead of being passed on.
			@SuppressLint("ViewConstructor") ScrollView sv = new ScrollView(context) {

				@Override
				public boolean executeKeyEvent(KeyEvent event) {
					return super.executeKeyEvent(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
				}
			};

			box = box.add(sv, true).layout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			LayoutBuilder contentLb = box.add(LinearLayout.class)
					.orientation(LinearLayout.VERTICAL)
					.layout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// 560 is both the label's maxWidth and the width given to fitText for values on this
			// page; some error texts below pass 220 instead.
			int labelWidth = 560;
			TextView mac = addLabelValue(theme, contentLb, "MAC", labelWidth);
			// The MAC comes from the protocol's cached value, so it shows at once without waiting
			// for the upload data request.
			String dongMac = reverseMacAddress(DongleManager.sMe.protocol.dongleMac);
			Log.d(TAG, "dongleMac = " + dongMac);
			StringConfig.fitText(mac, TextUtils.isEmpty(dongMac) ? "" : dongMac, theme.textDp30, labelWidth, theme.textDp18);
			final TextView sn = addLabelValue(theme, contentLb, "序列号", labelWidth);
			final TextView tvRom = addLabelValue(theme, contentLb, "端子ROM版本", labelWidth);
			final TextView hmap = addLabelValue(theme, contentLb, "Hmap分区版本", labelWidth);
			final TextView okey = addLabelValue(theme, contentLb, "Okey分区版本", labelWidth);
			final TextView fat0 = addLabelValue(theme, contentLb, "Fat0分区版本", labelWidth);
			final TextView smit = addLabelValue(theme, contentLb, "Smit分区版本", labelWidth);
			final LayoutBuilder llb = contentLb;

			// All six value rows exist before the request is made, because the callback and the
			// failure branch below both write into them. A true result only means the request was
			// accepted; the values arrive in onResult.
			final boolean result = DongleManager.sMe.protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
				@Override
				public void onResult(String data) {
					String version = null;
					String snValue = null;
					String macValue = null;
					String partition = "";
					if (data != null) {
						// The payload is Base64 text that decodes to JSON carrying rom_version,
						// sn, mac and an optional partitions_version object.
						String jsonStr = new String(Base64.decodeBase64(data));
						Log.d(TAG, "dongle data " + jsonStr);
						try {
							JSONObject json = new JSONObject(jsonStr);
							version = json.optString("rom_version");
							snValue = json.optString("sn");
							macValue = json.optString("mac");
							// Rows are removed through their parent, the row LinearLayout returned
							// by getParent, from the content layout that holds them.
							JSONObject object = json.optJSONObject("partitions_version");
							ViewGroup viewGroup = (ViewGroup) llb.getView();
							// An empty partition version removes that whole row. A missing
							// partitions_version object leaves all four partition rows in place
							// and blank.
							if (object != null) {
								partition = object.optString("hmap");
								if (!TextUtils.isEmpty(partition)) {
									StringConfig.fitText(hmap, TextUtils.isEmpty(partition) ? "" : partition, theme.textDp30, labelWidth, theme.textDp18);
								} else {
									viewGroup.removeView((View) hmap.getParent());
								}
								partition = object.optString("okey");
								if (!TextUtils.isEmpty(partition)) {
									StringConfig.fitText(okey, TextUtils.isEmpty(partition) ? "" : partition, theme.textDp30, labelWidth, theme.textDp18);
								} else {
									viewGroup.removeView((View) okey.getParent());
								}
								partition = object.optString("fat0");
								if (!TextUtils.isEmpty(partition)) {
									StringConfig.fitText(fat0, TextUtils.isEmpty(partition) ? "" : partition, theme.textDp30, labelWidth, theme.textDp18);
								} else {
									viewGroup.removeView((View) fat0.getParent());
								}
								partition = object.optString("smit");
								if (!TextUtils.isEmpty(partition)) {
									StringConfig.fitText(smit, TextUtils.isEmpty(partition) ? "" : partition, theme.textDp30, labelWidth, theme.textDp18);
								} else {
									viewGroup.removeView((View) smit.getParent());
								}
							}
						} catch (Exception e1) {
						}
					}
					Log.d(TAG, "dongle rom_version = " + version + ",sn = " + snValue + ",mac = " + macValue);
					StringConfig.fitText(tvRom, TextUtils.isEmpty(version) ? "" : version, theme.textDp30, labelWidth, theme.textDp18);
					StringConfig.fitText(sn, TextUtils.isEmpty(snValue) ? "" : snValue, theme.textDp30, labelWidth, theme.textDp18);

				}
			});
			Log.d(TAG, "dongle result = " + result);
			// When the request is not accepted, every dongle row shows the same status text, and
			// the partition rows are never removed.
			if (!result) {
				String val = "获取dongle信息失败";
				// Later checks override earlier ones. For example, a dongle that is both closed
				// and busy shows the busy text, and the generic failure text remains only when it
				// is open and idle.
				if (!DongleManager.sMe.protocol.isOpened()) {
					val = "Dongle未连接";
				}
				if (DongleManager.sMe.protocol.isBusy()) {
					val = "Dongle通信中，请稍后再试";
				}
				StringConfig.fitText(tvRom, val, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(sn, val, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(hmap, val, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(okey, val, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(fat0, val, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(smit, val, theme.textDp30, 220, theme.textDp18);
			}

			TextView manufacturer = addLabelValue(theme, contentLb, "CAID", labelWidth);
			String ca = "";
			final TextView rom = addLabelValue(theme, contentLb, "国微ROM版本", labelWidth);
			String msg = "未连接";
			// The CAID and smit ROM rows are appended after the dongle rows, so they keep this
			// position whether or not dongle data ever arrives.
			boolean isSmitDeviceConnected = DongleManager.sMe.smitDeviceUtils.isConnected();
			Log.d(TAG, "isSmitDeviceConnected " + isSmitDeviceConnected);
			if (isSmitDeviceConnected) {
				String smitDeviceInfo = DongleManager.sMe.smitDeviceUtils.getSmitDeviceInfo();
				Log.d(TAG, "smit Connected " + smitDeviceInfo);
				try {
					JSONObject json1 = new JSONObject(smitDeviceInfo);
					ca = json1.optString("cardid");

					// The whole device info string is passed as the prefix, so a lookup that
					// returns no tag shows that raw text in the ROM row.
					String releaseId = json1.optString("ReleaseId");
					Log.d(TAG, "smit releaseId " + releaseId + ",cardId = " + ca);
					if (!TextUtils.isEmpty(releaseId)) {
						getReleaseInfo(releaseId, smitDeviceInfo, rom, theme);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Info that does not parse as JSON is shown as-is in the ROM row. The CAID row
					// is still set below, from whatever card id was read.
					StringConfig.fitText(rom, TextUtils.isEmpty(smitDeviceInfo) ? "" : smitDeviceInfo, theme.textDp30, 220, theme.textDp18);
				}
				StringConfig.fitText(manufacturer, TextUtils.isEmpty(ca) ? "" : ca, theme.textDp30, 220, theme.textDp18);
			} else {
				StringConfig.fitText(rom, msg, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(manufacturer, msg, theme.textDp30, 220, theme.textDp18);
			}

			Log.d(TAG, "currentDeviceType = " + DongleManager.sMe.currentDeviceType);
			// Only the vgate-e device type gets these six extra rows, and they are added without
			// values.
			if (TextUtils.equals(DongleManager.sMe.currentDeviceType, "vgate-e")) {
				addLabelValue(theme, contentLb, "芯片厂家", labelWidth);
				addLabelValue(theme, contentLb, "SDK版本", labelWidth);
				addLabelValue(theme, contentLb, "SDK版本Size", labelWidth);
				addLabelValue(theme, contentLb, "SDK发布日期", labelWidth);
				addLabelValue(theme, contentLb, "支持双工", labelWidth);
				addLabelValue(theme, contentLb, "基本性能", labelWidth);
			}

			// root() gives the outermost layout, so the item holds the title, background box and
			// scroll view, not just the content rows.
			item.itemView = (View) contentLb.root().getView();
			currentContentList.clear();
			currentContentList.add(item);
			// Message 2 is coalesced like message 1 in the menu, so only the latest content
			// refresh stays queued.
			uiHandler.removeMessages(2);
			uiHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * Provider for the software-terminal page: app id, mini and public APK versions, and one row
	 * for each module version reported by DexManager.
	 */
	public static class SoftTerminal extends CommonDataProvider_X {
		Theme theme;
		ContentItemX item = new ContentItemX();


		@Override
		public void getCurrentContentList() {
			if (null == parentData) {
				Log.d(TAG, "getCurrentContentList parentData is null");
				return;
			}
			Context context = parentData.getActivity();
			if (null == context) {
				return;
			}
			theme = ThemeManager.forContext(context);
			LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class)
					.orientation(LinearLayout.VERTICAL).padding(16, 40, 16, 0);
			String titleName = BusinessConfig.getExtOption("soft.terminal.title", "软终端信息");
			Log.d(TAG, "titleName  = " + titleName);
			addTitle(theme, lb, titleName);
			//content box
			LayoutBuilder box = lb.add(LinearLayout.class)
					.orientation(LinearLayout.VERTICAL)
					.layout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
					.padding(20, 8, 20, 0)
			;

			ImageItem imageItem = theme.getImgFile("device_info_bg");
			Log.d(TAG, "imageItem = " + imageItem);
			if (imageItem != null) {
				theme.loadImage((View) box.getView(), imageItem, ThemeManager.sImageFetcher);
			}
			@SuppressLint("ViewConstructor") ScrollView sv = new ScrollView(context) {

				@Override
				public boolean executeKeyEvent(KeyEvent event) {
					return super.executeKeyEvent(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
				}
			};

			box = box.add(sv, true).layout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			LayoutBuilder contentLb = box.add(LinearLayout.class)
					.orientation(LinearLayout.VERTICAL)
					.layout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			int labelWidth = 560;
			TextView appId = addLabelValue(theme, contentLb, "APPID", labelWidth);
			// The app id is read from a system property with an empty default, so a missing
			// property shows an empty value.
			StringConfig.fitText(appId, SysUtils.getSysSpProp("ipanel.app.id", ""), theme.textDp30, labelWidth, theme.textDp18);

			final TextView miniVer = addLabelValue(theme, contentLb, "Mini APK版本", labelWidth);
			// The mini version id comes from a Java system property; if it is unset, the lookup
			// sends a null id and the row falls back to the mini.release prefix.
			getReleaseInfo(System.getProperty("mini.release"), "mini.release", miniVer, theme);

			final TextView publicVer = addLabelValue(theme, contentLb, "Public APK版本", labelWidth);
			// Passing the fixed id as both id and prefix selects the branch in getReleaseInfo that
			// appends the fixed version suffix.
			getReleaseInfo("a16fc9530e97a8cc68c2cc65dc280c06", "a16fc9530e97a8cc68c2cc65dc280c06", publicVer, theme);

			// Version info is JSON keyed by module name; each module entry is an object whose id
			// field is a release id.
			String versionInfo = DexManager.getCurrentVersionInfo();
			Log.d(TAG, "versionInfo = " + versionInfo);
			String[][] verKeys = new String[][]{
					{"ijk2", "Ijk2版本"},
					{"mproto", "Mproto版本"},
					{"maudio", "Maudio版本"},
					{"playcube", "Playcube版本"},
					{"calibs", "Calibs版本"},
			};
			// Empty version info adds no module rows, leaving only the three fixed rows.
			if (!TextUtils.isEmpty(versionInfo)) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(versionInfo);
					String releaseId = "";
					TextView view;
					// Rows follow the order of verKeys, and only modules with a non-empty id get
					// one. For example, with just mproto and calibs present, two rows appear,
					// Mproto before Calibs.
					for (int i = 0; i < verKeys.length; i++) {
						JSONObject object = jsonObject.optJSONObject(verKeys[i][0]);
						if (object != null) {
							releaseId = object.optString("id");
							if (!TextUtils.isEmpty(releaseId)) {
								view = addLabelValue(theme, contentLb, verKeys[i][1], labelWidth);
								// The module key doubles as the fallback text when the cloud
								// returns no tag.
								getReleaseInfo(releaseId, verKeys[i][0], view, theme);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


			item.itemView = (View) contentLb.root().getView();
			currentContentList.clear();
			currentContentList.add(item);
			uiHandler.removeMessages(2);
			uiHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * Provider for the general device page, laid out either as a configurable list or as the
	 * inflated grid layout.
	 */
	public static class NativeInfo extends CommonDataProvider_X {
		Theme theme;
		ContentItemX item = new ContentItemX();
		/**
		 * 0 selects the list layout and 1 the grid; other values are not handled.
		 */
		int displayStyle = 0;

		@Override
		public void getCurrentContentList() {
			if (null == parentData) {
				Log.d(TAG, "getCurrentContentList parentData is null");
				return;
			}
			Log.d(TAG, "NativeInfo getCurrentContentList");
			Context context = parentData.getActivity();
			if (null == context) {
				return;
			}
			theme = ThemeManager.forContext(context);
			// A configured style other than 0 or 1 builds nothing, yet the item is still added and
			// refreshed with whatever itemView it already had, which is null on first use.
			displayStyle = BusinessConfig.getExtNumOption("device_info_display_style", 0).intValue();
			Log.d(TAG, "NativeInfo displayStyle = " + displayStyle);
			if (displayStyle == 0) {
				listDisplayStyle(context);
			} else if (displayStyle == 1) {
				gridDisplayStyle(context, theme);
			}
			currentContentList.clear();
			currentContentList.add(item);
			uiHandler.removeMessages(2);
			uiHandler.sendEmptyMessage(2);
		}

		/**
		 * Returns the custom text after a bar when present. For example, mac|Address gives
		 * Address, while mac or mac| gives the default.
		 */
		private String getLabelName(String[] labels, String defValue) {
			if (labels.length > 1 && !TextUtils.isEmpty(labels[1])) {
				return labels[1];
			} else {
				return defValue;
			}
		}

		/**
		 * Builds one row per configured key, in configured order, inside a scroll view that
		 * consumes DPAD_UP.
		 */
		private void listDisplayStyle(Context context) {
			LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class)
					.orientation(LinearLayout.VERTICAL).padding(40, 30, 40, 30);
			ScrollView sv = new ScrollView(context) {
				@Override
				public boolean executeKeyEvent(KeyEvent event) {
					return super.executeKeyEvent(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
				}
			};
			// Each add returns a builder for the child just added, so lb moves from the outer
			// layout to the scroll view and then to the inner list. That is why root() is used at
			// the end.
			lb = lb.add(sv, true).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lb = lb.add(LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(-1, -2);
			// Default keys and their order, used when no display item option is set.
			String [] displayConfig = new String[]{
					"mini_ver"
					,"public_ver"
					,"dongle_rom"
					,"rc_rom"
					,"provider_authorize_id"
					,"mac"
					,"sn"
					,"ip"
					,"tv_id"
					,"app_id"
					,"tv_model"
					,"tv_manufacturer"
					,"system_ver"
					,"user_id"
			};
			int labelWidth = 560;
			// The option replaces the whole default list. For example, mac|MAC地址;ip gives two
			// rows: mac with a custom label and ip with its default label.
			String displayItem = BusinessConfig.getExtOption("device_info_display_item");
			Log.d(TAG, "NativeInfo displayItem = " + displayItem);
			if(!TextUtils.isEmpty(displayItem)){
				displayConfig = displayItem.split(",|;");
			}
			String[] labels;
			for (int i = 0; i < displayConfig.length; i++) {
				// The bar is escaped because split takes a regex; unknown keys match no branch and
				// add no row, while repeated keys add repeated rows.
				labels = displayConfig[i].split("\\|");
				String label = labels[0];
				Log.d(TAG, "NativeInfo label = " + label + ", length = " + labels.length);
				if(TextUtils.equals(label,"mini_ver")){
					String mini_ver = System.getProperty("mini.release");
					Log.d(TAG, "NativeInfo mini_release = " + mini_ver + ", IPANEL_RELEASE_ID = a16fc9530e97a8cc68c2cc65dc280c06");
					// The mini row is skipped when the mini release property equals the fixed
					// public id, so that value is not shown in two rows.
					if (!TextUtils.equals(mini_ver, "a16fc9530e97a8cc68c2cc65dc280c06")) {
						getReleaseInfo(mini_ver, "mini.release", addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_mini_version)), labelWidth), theme);
					}
				}else if(TextUtils.equals(label,"public_ver")){
					getReleaseInfo("a16fc9530e97a8cc68c2cc65dc280c06", "a16fc9530e97a8cc68c2cc65dc280c06"
							, addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_public_version))
									, labelWidth), theme);

				}else if(TextUtils.equals(label,"dongle_rom")){
					// Each dongle_rom, sn or oesn entry sends its own upload data request and
					// fills only its own row from the result.
					final TextView rom = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_dongle_rom)), labelWidth);
					final boolean result = DongleManager.sMe.protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
						@Override
						public void onResult(String data) {
							String version1 = null;
							String dongSn = null;
							String dongMac = null;
							if (data != null) {
								String jsonStr1 = new String(Base64.decodeBase64(data));
								Log.d(TAG, "dongle data " + jsonStr1);
								try {
									JSONObject json1 = new JSONObject(jsonStr1);
									version1 = json1.optString("rom_version");
									dongSn = json1.optString("sn");
									dongMac = json1.optString("mac");
								} catch (Exception e1) {
								}
							}
							Log.d(TAG, "dongle rom_version = " + version1 + ",sn = " + dongSn + ",mac = " + dongMac);
							StringConfig.fitText(rom, version1, theme.textDp30, labelWidth, theme.textDp18);
						}
					});
					Log.d(TAG, "dongle result = " + result);
					if (!result) {
						String val = "获取dongle信息失败";
						if (!DongleManager.sMe.protocol.isOpened()) {
							val = "Dongle未连接";
						}
						if (DongleManager.sMe.protocol.isBusy()) {
							val = "Dongle通信中，请稍后再试";
						}
						StringConfig.fitText(rom, val, theme.textDp30, labelWidth, theme.textDp18);
					}
				}else if(TextUtils.equals(label,"rc_rom")){
					final TextView rom1 = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_remote_control_rom)), labelWidth);
					final boolean result1 = DongleManager.sMe.protocol.getRcUploadData(new DongleProtocol.AsyncCallback<String>() {
						@Override
						public void onResult(String data) {
							String version1 = null;
							if (data != null) {
								String jsonStr1 = new String(Base64.decodeBase64(data));
								Log.d(TAG, "rc data " + jsonStr1);
								try {
									JSONObject json1 = new JSONObject(jsonStr1);
									version1 = json1.optString("rom_version");
								} catch (Exception e1) {
								}
							}
							Log.d(TAG, "rc rom_version " + version1);
							StringConfig.fitText(rom1, version1, theme.textDp30, labelWidth, theme.textDp18);
						}
					});
					Log.d(TAG, "rc result = " + result1);
					if (!result1) {
						String val = "获取RC信息失败";
						if (!DongleManager.sMe.protocol.isOpened()) {
							val = "Dongle未连接";
						}
						if (DongleManager.sMe.protocol.isBusy()) {
							val = "Dongle通信中，请稍后再试";
						}
						// The RC link status outranks every other status: with rcStatus not 1, the
						// RC text is shown even if the dongle is closed or busy.
						if (DongleManager.sMe.protocol.rcStatus != 1) {
							val = "RC 未连接";
						}
						StringConfig.fitText(rom1, val, theme.textDp30, labelWidth, theme.textDp18);
					}
				}else if(TextUtils.equals(label,"provider_authorize_id")){
					// This label is capped at 220 wide, while the value uses the shared 560.
					TextView etuanId = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_provider_authorize_id)), 220);
					String vendorId = DongleUpgradeApi.getAuthOID();
					Log.d(TAG, "oid = " + vendorId);
					StringConfig.fitText(etuanId, TextUtils.isEmpty(vendorId) ? "" : vendorId, theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"mac")){
					TextView mac = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_mac)), labelWidth);
					String dongMac = reverseMacAddress(DongleManager.sMe.protocol.dongleMac);
					Log.d(TAG, "dongleMac = " + dongMac);
					StringConfig.fitText(mac, TextUtils.isEmpty(dongMac) ? "" : dongMac, theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"sn") || TextUtils.equals(label,"oesn")){
					final TextView sn = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_sn)), labelWidth);
					final boolean result = DongleManager.sMe.protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
						@Override
						public void onResult(String data) {
							String version = null;
							if (data != null) {
								String jsonStr = new String(Base64.decodeBase64(data));
								Log.d(TAG, "dongle data " + jsonStr);
								try {
									JSONObject json = new JSONObject(jsonStr);
									// label is captured by the callback, which works because it is
									// assigned once per loop pass.
									version = json.optString(label);
								} catch (Exception e1) {
								}
							}
							Log.d(TAG, "dongle sn = " + version + ", label = " + label);
							StringConfig.fitText(sn, version, theme.textDp30, labelWidth, theme.textDp18);
						}
					});
					Log.d(TAG, "dongle result = " + result);
					if (!result) {
						String val = "获取dongle信息失败";
						if (!DongleManager.sMe.protocol.isOpened()) {
							val = "Dongle未连接";
						}
						if (DongleManager.sMe.protocol.isBusy()) {
							val = "Dongle通信中，请稍后再试";
						}
						StringConfig.fitText(sn, val, theme.textDp30, labelWidth, theme.textDp18);
					}
				}else if(TextUtils.equals(label,"ip")){
					// The IP is read from a static field at build time, so the row does not update
					// if that value changes while the page is open.
					TextView etuanId = addLabelValue(theme, lb, getLabelName(labels, "IP："), labelWidth);
					StringConfig.fitText(etuanId, TextUtils.isEmpty(StbApp.IP) ? "" : StbApp.IP, theme.textDp30, 220, theme.textDp18);
				}else if(TextUtils.equals(label,"tv_id")){
					TextView tvId = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_tv_id)), labelWidth);
					String deviceId = SysUtils.getDeviceId();
					Log.d(TAG, "deviceId = " + deviceId);
					StringConfig.fitText(tvId, TextUtils.isEmpty(deviceId) ? "" : deviceId, theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"app_id")){
					TextView appId = addLabelValue(theme, lb, getLabelName(labels, "AppId："), labelWidth);
					StringConfig.fitText(appId, SysUtils.getSysSpProp("ipanel.app.id", ""), theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"tv_model")){
					TextView mode = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_tv_model)), labelWidth);
					StringConfig.fitText(mode, Build.MODEL, theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"tv_manufacturer")){
					TextView manufacturer = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_tv_manufacturer)), labelWidth);
					StringConfig.fitText(manufacturer, Build.MANUFACTURER, theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"system_ver")){
					TextView systemVer = addLabelValue(theme, lb, getLabelName(labels, context.getResources().getString(R.string.ap_prompt_system_version)), labelWidth);
					StringConfig.fitText(systemVer, Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")", theme.textDp30, labelWidth, theme.textDp18);
				}else if(TextUtils.equals(label,"user_id")){
					// The user row is omitted while logged out; a null current login while logged
					// in shows an empty value.
					if(StbApp.isLogin()){
						TextView userId = addLabelValue(theme, lb, getLabelName(labels, "用户ID："), labelWidth);
						StringConfig.fitText(userId, "" + (null == StbApp.currentLogin ? "" : StbApp.currentLogin.user_id), theme.textDp30, labelWidth, theme.textDp18);
					}
				}
			}

			item.itemView = (View) lb.root().getView();
		}

		/**
		 * Fills the fixed grid layout; unlike the list style, rows and titles come from the layout
		 * resource and are not configurable.
		 */
		private void gridDisplayStyle(Context context, Theme theme) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent, so the root's layout params are not applied until the
			// view is attached wherever itemView is shown.
			View view = inflater.inflate(R.layout.device_info, null, false);
			View wrapper = view.findViewById(R.id.device_info_rl_wrapper);
			ImageItem imageItem = theme.getImgFile("device_info_bg");
			Log.d(TAG, "gridDisplayStyle imageItem = " + imageItem);
			if (imageItem != null) {
				theme.loadImage(wrapper, imageItem, ThemeManager.sImageFetcher);
			}
			TextView titleView = (TextView) view.findViewById(R.id.device_info_tv_title);
			titleView.setText("本机信息");
			// setLabelLine styles each wrapper and returns the value view, which async callbacks
			// then fill, much as in the list style.
			TextView miniVer = setLabelLine(theme, view, R.id.device_info_ll_mini_wrapper, R.id.device_info_tv_mini_ver_title, R.id.device_info_tv_mini_ver_value, "Mini APK版本");
			getReleaseInfo(System.getProperty("mini.release"), "mini.release", miniVer, theme);

			TextView publicVer = setLabelLine(theme, view, R.id.device_info_ll_public_wrapper, R.id.device_info_tv_public_ver_title, R.id.device_info_tv_public_ver_value, "Public APK版本");
			getReleaseInfo("a16fc9530e97a8cc68c2cc65dc280c06", "a16fc9530e97a8cc68c2cc65dc280c06", publicVer, theme);

			final TextView dongleRom = setLabelLine(theme, view, R.id.device_info_ll_dongle_wrapper, R.id.device_info_tv_dongle_title, R.id.device_info_tv_dongle_value, "端子 ROM");
			final TextView smitRom = setLabelLine(theme, view, R.id.device_info_ll_smit_wrapper, R.id.device_info_tv_smit_title, R.id.device_info_tv_smit_value, "国微 ROM");

			final TextView rcRom = setLabelLine(theme, view, R.id.device_info_ll_remote_wrapper, R.id.device_info_tv_remote_title, R.id.device_info_tv_remote_value, "遥控器 ROM");

			final TextView oid = setLabelLine(theme, view, R.id.device_info_ll_oid_wrapper, R.id.device_info_tv_oid_title, R.id.device_info_tv_oid_value, "运营商授权ID");
			String authOID = DongleUpgradeApi.getAuthOID();
			Log.d(TAG, "authOID = " + authOID);
			// The authorisation OID is read synchronously, so this value is already present when
			// the page is first shown.
			StringConfig.fitText(oid, TextUtils.isEmpty(authOID) ? "" : authOID, theme.textDp30, 560, theme.textDp18);

			TextView caValue = setLabelLine(theme, view, R.id.device_info_ll_ca_wrapper, R.id.device_info_tv_ca_title, R.id.device_info_tv_ca_value, "CAID");

			TextView tv_id = setLabelLine(theme, view, R.id.device_info_ll_tvid_wrapper, R.id.device_info_tv_tvid_title, R.id.device_info_tv_tvid_value, "TVID");
			String deviceId = SysUtils.getDeviceId();
			Log.d(TAG, "deviceId = " + deviceId);
			StringConfig.fitText(tv_id, TextUtils.isEmpty(deviceId) ? "" : deviceId, theme.textDp30, 370, theme.textDp18);

			TextView appId = setLabelLine(theme, view, R.id.device_info_ll_app_wrapper, R.id.device_info_tv_app_title, R.id.device_info_tv_app_value, "APPID");
			StringConfig.fitText(appId, SysUtils.getSysSpProp("ipanel.app.id", ""), theme.textDp30, 350, theme.textDp18);

			TextView macValue = setLabelLine(theme, view, R.id.device_info_ll_mac_wrapper, R.id.device_info_tv_mac_title, R.id.device_info_tv_mac_value, "MAC地址");
			String dongMac = reverseMacAddress(DongleManager.sMe.protocol.dongleMac);
			Log.d(TAG, "dongleMac = " + dongMac);
			StringConfig.fitText(macValue, TextUtils.isEmpty(dongMac) ? "" : dongMac, theme.textDp30, 560, theme.textDp18);

			TextView ipValue = setLabelLine(theme, view, R.id.device_info_ll_ip_wrapper, R.id.device_info_tv_ip_title, R.id.device_info_tv_ip_value, "本机IP");
			StringConfig.fitText(ipValue, KVStore.defaultStore().getAppKV("vgate.eth.ipaddr", "0.0.0.0"), theme.textDp30, 220, theme.textDp18);
			// This second write replaces the first, so the static IP field is what stays shown, or
			// an empty string when it is empty.
			StringConfig.fitText(ipValue, TextUtils.isEmpty(StbApp.IP) ? "" : StbApp.IP, theme.textDp30, 220, theme.textDp18);

			TextView manufacturer = setLabelLine(theme, view, R.id.device_info_ll_manufacturer_wrapper, R.id.device_info_tv_manufacturer_title, R.id.device_info_tv_manufacturer_value, "电视品牌");
			StringConfig.fitText(manufacturer, Build.MANUFACTURER, theme.textDp30, 560, theme.textDp18);

			TextView mode = setLabelLine(theme, view, R.id.device_info_ll_mode_wrapper, R.id.device_info_tv_mode_title, R.id.device_info_tv_mode_value, "电视型号");
			StringConfig.fitText(mode, Build.MODEL, theme.textDp30, 560, theme.textDp18);

			//qr
			View qrWrapper = view.findViewById(R.id.device_info_ll_qr_wrapper);
			TextView qrTitle = (TextView) view.findViewById(R.id.device_info_tv_qr_title);
			qrTitle.setText("二维码");
			ImageView qrImv = (ImageView) view.findViewById(R.id.device_info_imgv_qr_value);
			setViewStyle(theme, qrWrapper, qrTitle, null);
			// The QR template can come from configuration; an empty option falls back to a
			// three-field template of TV id, OID and CA id.
			String template = BusinessConfig.getExtOption("qr_device_info");
			Log.d(DeviceInfo.class.getSimpleName(), "template1 = " + template);
			if(TextUtils.isEmpty(template)){
				template = "tv_id=%s;oid=%s;ca_id=%s";
			}
			//用于增加二维码展示内容
			try {
				// Dynamic parameters are resolved from the key-value store before formatting, so
				// the %s slots left afterwards receive the three values in order.
				template = HomedDataManager.extractDynamicParams(KVStore.defaultStore(), template);
				Log.d(DeviceInfo.class.getSimpleName(), "template = " + template);
				// Extra format arguments are ignored, but a template with more than three %s slots
				// throws, and the catch below then leaves the QR image empty.
				String qr = String.format(template, SysUtils.getDeviceId(), DongleUpgradeApi.getAuthOID(), DongleUpgradeApi.getAuthCAID());
				// The bitmap is encoded at 300 dp converted to pixels, so it keeps the same
				// physical size across screen densities.
				Bitmap compress = new QRCodeEncoder(qr, SysUtils.dp2px(300)).encodeAsBitmap();
				BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), compress);
				qrImv.setImageDrawable(bitmapDrawable);
			} catch (Exception e) {
				e.printStackTrace();
			}


			TextView systemVer = setLabelLine(theme, view, R.id.device_info_ll_system_ver_wrapper, R.id.device_info_tv_system_ver_title, R.id.device_info_tv_system_ver_value, "系统版本");
			StringConfig.fitText(systemVer, Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")", theme.textDp30, 560, theme.textDp18);


			// Only the ROM version updates the UI; sn and mac are parsed just for the log line.
			final boolean result = DongleManager.sMe.protocol.getDongleUploadData(new DongleProtocol.AsyncCallback<String>() {
				@Override
				public void onResult(String data) {
					String version1 = null;
					String sn = null;
					String mac = null;
					if (data != null) {
						String jsonStr1 = new String(Base64.decodeBase64(data));
						Log.d(TAG, "dongle data " + jsonStr1);
						try {
							JSONObject json1 = new JSONObject(jsonStr1);
							version1 = json1.optString("rom_version");
							sn = json1.optString("sn");
							mac = json1.optString("mac");
						} catch (Exception e1) {
						}
					}
					Log.d(TAG, "dongle rom_version = " + version1 + ",sn = " + sn + ",mac = " + mac);
					StringConfig.fitText(dongleRom, version1, theme.textDp30, 220, theme.textDp18);
				}
			});
			Log.d(TAG, "dongle result = " + result);
			if (!result) {
				String val = "获取dongle信息失败";
				if (!DongleManager.sMe.protocol.isOpened()) {
					val = "Dongle未连接";
				}
				if (DongleManager.sMe.protocol.isBusy()) {
					val = "Dongle通信中，请稍后再试";
				}
				StringConfig.fitText(dongleRom, val, theme.textDp30, 220, theme.textDp18);
			}

			String ca = "";
			String msg = "未连接";
			boolean isSmitDeviceConnected = DongleManager.sMe.smitDeviceUtils.isConnected();
			Log.d(TAG, "isSmitDeviceConnected " + isSmitDeviceConnected);
			if (isSmitDeviceConnected) {
				String smitDeviceInfo = DongleManager.sMe.smitDeviceUtils.getSmitDeviceInfo();
				Log.d(TAG, "smit Connected " + smitDeviceInfo);
				try {
					JSONObject json1 = new JSONObject(smitDeviceInfo);
					ca = json1.optString("cardid");

					String releaseId = json1.optString("ReleaseId");
					Log.d(TAG, "smit releaseId " + releaseId + ",cardId = " + ca);
					if (!TextUtils.isEmpty(releaseId)) {
						// As on the terminal page, the whole info string is the fallback text if
						// the release lookup returns no tag.
						getReleaseInfo(releaseId, smitDeviceInfo, smitRom, theme);
					}
				} catch (Exception e) {
					e.printStackTrace();
					StringConfig.fitText(smitRom, TextUtils.isEmpty(smitDeviceInfo) ? "" : smitDeviceInfo, theme.textDp30, 220, theme.textDp18);
				}
				StringConfig.fitText(caValue, TextUtils.isEmpty(ca) ? "" : ca, theme.textDp30, 220, theme.textDp18);
			} else {
				StringConfig.fitText(smitRom, msg, theme.textDp30, 220, theme.textDp18);
				StringConfig.fitText(caValue, msg, theme.textDp30, 220, theme.textDp18);
			}

			// The RC request is made after the dongle request, and its failure text follows the
			// same order, with RC status checked last.
			final boolean result1 = DongleManager.sMe.protocol.getRcUploadData(new DongleProtocol.AsyncCallback<String>() {
				@Override
				public void onResult(String data) {
					String version1 = null;
					if (data != null) {
						String jsonStr1 = new String(Base64.decodeBase64(data));
						Log.d(TAG, "rc data " + jsonStr1);
						try {
							JSONObject json1 = new JSONObject(jsonStr1);
							version1 = json1.optString("rom_version");
						} catch (Exception e1) {
						}
					}
					Log.d(TAG, "rc rom_version " + version1);
					StringConfig.fitText(rcRom, version1, theme.textDp30, 220, theme.textDp18);
				}
			});
			Log.d(TAG, "rc result = " + result1);
			if (!result1) {
				String val = "获取RC信息失败";
				if (!DongleManager.sMe.protocol.isOpened()) {
					val = "Dongle未连接";
				}
				if (DongleManager.sMe.protocol.isBusy()) {
					val = "Dongle通信中，请稍后再试";
				}
				if (DongleManager.sMe.protocol.rcStatus != 1) {
					val = "RC 未连接";
				}
				StringConfig.fitText(rcRom, val, theme.textDp30, 220, theme.textDp18);
			}

			// The inflated root becomes the item view; the dongle, RC and release callbacks may
			// still write into its text views after this point.
			item.itemView = view;
		}

	}
}
