/*
 * Lets the user pick a package and one of its prices, then shows a payment QR code and polls the
 * order until it is paid or fails. onCreateView builds the whole layout in code. onActivityCreated
 * reads the package list held by PaymentManager.sMe and picks the default package. It then shows
 * either one price row per package (userState 1) or a package pager whose focused page drives
 * showPackage. Focusing a price row calls expandPrice, which reuses a matching order cached in the
 * shared orderMap or creates a new one. showOrder then starts a 5-second MSG_CHECK_ORDER_STATUS
 * poll through mUiHandler, and checkOrderStatus finishes the activity on success or failure.
 */
package com.melsadex.join.homed.stb.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FixedOrderLinearLayout;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.google.zxing.WriterException;
import com.melsadex.cloud.model.payment.AddressInfo;
import com.melsadex.cloud.model.payment.Order;
import com.melsadex.cloud.model.payment.OrderOperation;
import com.melsadex.cloud.model.payment.OrderRequest;
import com.melsadex.cloud.model.payment.ProductExtInfo;
import com.melsadex.cloud.model.payment.ProductInfo;
import com.melsadex.cloud.model.payment.RespOrder;
import com.melsadex.cloud.model.payment.UserInfo;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList.Instruction;
import com.melsadex.join.homed.lib.data.product.meal.ResponsePackageidList.Price;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.ButtonItem;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.homed.stbportal.ThemeManager.TitleLine;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PackagePayFragment extends BaseFragment implements View.OnFocusChangeListener,
		View.OnKeyListener,
		View.OnClickListener {

	final static String TAG = PackagePayFragment.class.getSimpleName();

    /**
     * Map owned by the PaymentManager singleton and keyed by price_id, so orders created here
     * outlive this fragment and are reused when the same price is focused again.
     */
    Map<String, Order> orderMap = PaymentManager.sMe.orderMap;
	/**
	 * The price row now expanded. Identity comparisons against it drop repeated focus events and
	 * keep late order responses from replacing the QR code of another price.
	 */
	ResponsePackageidList.Price currentPrice;
	/**
	 * Package whose prices and links are shown; createOrder reads its package_code and name, and
	 * in userState 1 expandPrice replaces it with the focused row's package.
	 */
	ResponsePackageidList.ProductPackage pkg;
	List<ResponsePackageidList.ProductPackage> pkgList;
	TitleLine titleLine;
	/**
	 * Read from a system property; when empty, an order cannot be created until showPhoneInputHint
	 * or the onClick selection supplies a number.
	 */
	String phoneNumber;
	Dialog dialog;
	/**
	 * Copied from PaymentManager in onActivityCreated; value 1 selects the flat
	 * one-price-per-package list and filters instructions in showPkgLinks.
	 */
	int userState;

	SelectorFrameLayout root;
	ViewPager2 pkgPager;
	LinearLayout priceLayout;
	LinearLayout linkLayout;
	LinearLayout phoneHintLayout;
	LinearLayout qrLayout;
	BgImgView bg;
	TextView family_pay;
	TextView newUserHint;
	ImageView qrImg;
	ImageView arrow;

	View line;
	FrameLayout qrImgLayout;
	TextView scan_hint;
	TextView scan_price;
	LinearLayout qrHintLayout;
	LinearLayout iconWrap;
	View rightWhiteWrap;

	Theme theme;

	ButtonItem pkgItem;
	ButtonItem priceItem;
	ButtonItem linkItem;
	ButtonItem arrowItem;
	ButtonItem familyItem;
	ButtonItem phoneHintItem;

	int priceListOffset;

	/**
	 * Ids given to the child views of every price row so bindPrice and expandPrice can find them
	 * with findViewById; they only need to be unique inside one row.
	 */
	final int idPrice = 200;
	final int idOrgPrice = 201;
	final int idName = 202;
	final int idDesc = 203;
	final int idTag = 304;
	final int idLeft = 205;
	final int idRight = 206;


	/**
	 * Message code for the order-status poll; expandPrice removes pending ones so switching price
	 * stops polling the previous order.
	 */
	static final int MSG_CHECK_ORDER_STATUS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// LayoutBuilder.add returns a builder for the new child, and parent()/root() walk back up;
		// layout(-1, -2) style sizes use the Android match-parent (-1) and wrap-content (-2)
		// values.
		Context ctx = inflater.getContext();

		LayoutBuilder lb = new LayoutBuilder(ctx, SelectorFrameLayout.class);
		root = (SelectorFrameLayout) lb.getView();

		bg = lb.add(BgImgView.class).layout(-1, -1).getView();
		// Stays hidden until expandPrice moves it level with the active price row, and only when
		// the theme defines an arrow.
		arrow = lb.addImage(ImageView.class).scaleType(ImageView.ScaleType.CENTER_INSIDE)
				.layout(-2, 180)
				.margin(830, 0, 0, 0)
				.visibility(View.GONE)
				.getView();

		line = lb.add(View.class).layout(-1, 1)
				.bg(ResUtils.tintAlpha(.6f, 0xFFFFC3A3))
				.margin(0, 0, 142, 0)
				.getView();

		pkgPager = lb.add(ViewPager2.class).layout(-1, 72)
				.margin(0, 0, 70, 0)
				.clip(false, false)
				.padding(56, 0, 56, 0)
				.getView();
		pkgPager.setPageMargin(SysUtils.dp2px(32));


		// lb now builds the bottom-left column holding price rows, link row and new-user hint;
		// lb.parent() below returns to the root builder.
		lb = lb.add(LinearLayout.class).layout(758, -2)
				.orientation(LinearLayout.VERTICAL)
				.margin(56, 0, 0, 58)
				.layoutGravity(Gravity.BOTTOM);
		priceLayout = lb.add(FixedOrderLinearLayout.class).layout(758, 420)
				.margin(0, 0, 0, 6)
				.orientation(LinearLayout.VERTICAL)
				.clip(false, false)
				.layoutGravity(Gravity.BOTTOM)
				.getView();


		linkLayout = lb.add(FixedOrderLinearLayout.class).layout(758, 60)
				.layoutGravity(Gravity.BOTTOM)
				.getView();

		newUserHint = lb.addText(TextView.class).singleLine(true)
				.color(ResUtils.tintAlpha(0.7f, -1))
				.size(24f)
				.gravity(Gravity.CENTER_VERTICAL)
				.layout(758, 60)
				.visibility(View.GONE)
				.margin(0, 0, 6, 0)
				.getView();
		lb = lb.parent();

		// Right-hand white panel. Its builder is kept in frameBuilder because the phone hint and
		// the QR layout are both added to the same frame, and later code shows one and hides the
		// other.
		lb = lb.add(FrameLayout.class).layout(340, 420)
				.bg(0xFFFFFFFF)
				.margin(0, 56, 0, 124)
				.layoutGravity(Gravity.RIGHT | Gravity.BOTTOM);

		LayoutBuilder frameBuilder = lb;
		rightWhiteWrap = lb.getView();
		lb = lb.add(LinearLayout.class).layout(-1, -1)
				.orientation(LinearLayout.VERTICAL);

		phoneHintLayout = lb.getView();
		// Centered block inside the phone hint; the fourth hint text is added to the outer
		// phoneHintLayout through lb.parent() and fills the remaining space.
		lb = lb.add(LinearLayout.class).layout(-1, 342)
				.orientation(LinearLayout.VERTICAL)
				.gravity(Gravity.CENTER)
		;
		lb.addImage(ImageView.class).drawable(ThemeManager.mainTheme.syncGetImgOrGradient("pkg_pay_ic_phone"))
				.layout(-2, -2);
		lb.addText(TextView.class).html(StringConfig.sPkgPayPhoneHint1).size(28f).color("#333333").layout(-2, -2).margin(0, 0, 4, 0);
		lb.addText(TextView.class).html(StringConfig.sPkgPayPhoneHint2).size(20f).color("#333333").layout(-2, -2).margin(0, 0, 8, 0);
		lb.addText(TextView.class).html(StringConfig.sPkgPayPhoneHint3).size(24f).color("#333333").layout(-2, -2).margin(0, 0, 4, 0);
		lb.parent().addText(TextView.class).text(StringConfig.sPkgPayPhoneHint4).size(20f)
				.color("#333333")
				.layout(-1, -1)
				.margin(20, 20, 0, 0)
				.gravity(Gravity.CENTER);


		lb = frameBuilder.add(LinearLayout.class).layout(-1, -1)
				.orientation(LinearLayout.VERTICAL);
		qrLayout = lb.getView();

		// Frame padding plus the 300-high image fit inside the 334-high frame, leaving room below
		// for the hint row.
		lb = lb.add(FrameLayout.class).layout(-1, 334)
				.padding(20, 22, 20, 0);
		qrImgLayout = lb.getView();
		qrImg = lb.addImage(ImageView.class)
				.scaleType(ImageView.ScaleType.FIT_XY)
				.layout(-1, 300)
				.getView();

		// Row under the QR image: an icon container, the scan label, then scan_price right-aligned
		// in the remaining width.
		lb = lb.parent().add(LinearLayout.class).orientation(LinearLayout.HORIZONTAL)
				.layout(-1, 68)
				.margin(20, 20, 18, 0);
		qrHintLayout = lb.getView();

		iconWrap = lb.add(LinearLayout.class).layout(-2, -2)
				.orientation(LinearLayout.HORIZONTAL)
				.margin(0, 2, 0, 0)
				.getView();

		scan_hint = lb.addText(TextView.class).size(24f).text("扫码支付")
				.color(0xFF333333)
				.layout(-2, -2)
				.getView();


		scan_price = lb.addText(TextView.class).size(40f).color(0xFFC13243)
				.layout(-1, -2)
				.gravity(Gravity.RIGHT)
				.getView();


		// Added to the root rather than the panel; its click is decided by whatever tag
		// onActivityCreated or showPkgLinks gives it.
		family_pay = lb.root().addText(TextView.class)
				.size(28f)
				.text("亲情付")
				.color(ResUtils.getColorList(0xFF513338, 0xFFFFDCC0))
				.gravity(Gravity.CENTER)
				.layout(340, 60)
				.bg(ResUtils.getDrawableList(
						StaticResources.buildRoundRect(new int[]{0xFFFFDCC0, 0xFFFFC3A3}, SysUtils.dp2px(8)),
						StaticResources.buildRoundRect(new int[]{ResUtils.tintAlpha(.1f, -1), ResUtils.tintAlpha(.1f, -1)}, SysUtils.dp2px(8))
				))
				.focusable(true)
				.margin(884, 0, 602, 0)
				.getView();

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without at least one package nothing can be shown, so the activity is closed and no
		// other field is set up.
		if (PaymentManager.sMe.respPackages == null || PaymentManager.sMe.respPackages.list == null || PaymentManager.sMe.respPackages.list.size() == 0) {
			Log.w(TAG, "invalid package");
			getActivity().finish();
			return;
		}


		// The intent's "theme" extra selects both the Theme and the title-line key, which falls
		// back to the generic key when no styled entry exists.
		String styleId = getActivity().getIntent().getStringExtra("theme");

        theme = ThemeManager.getTheme(styleId);
		phoneNumber = SysUtils.getSysSpProp("ipanel.user.phone");
        userState = PaymentManager.sMe.userState;

        if (userState == 1) {
        	titleLine = ThemeManager.getTitleLine("package_pay_1_" + styleId, "package_pay_1");
		} else {
        	titleLine = ThemeManager.getTitleLine("package_pay_" + styleId, "package_pay");
		}
        Log.d(TAG, "titleLine=" + HomedDataManager.gson.toJson(titleLine));


		// Any of these items stays null when titleLine is null or lacks the entry; familyItem and
		// arrowItem are null-checked, while priceItem and linkItem go straight to
		// ThemeWidgetBuilder.
		ButtonItem bgItem = null;
		if (titleLine != null) {
			bgItem = titleLine.getOtherView("bg");
			pkgItem = titleLine.getOtherView("package");
			priceItem = titleLine.getOtherView("price");
			linkItem = titleLine.getOtherView("link");
			familyItem = titleLine.getOtherView("family");
			phoneHintItem = titleLine.getOtherView("phone_hint");
			arrowItem = titleLine.getOtherView("arrow");
		}


		family_pay.setOnClickListener(this);
        // The tag is set only when an intent is configured, giving onClick's ButtonItem branch
        // something to launch.
        if (familyItem != null) {
            ThemeWidgetBuilder.setTextOnlyStyle(family_pay, theme, familyItem, SysUtils.dp2px(8));
            if (!TextUtils.isEmpty(familyItem.intent)) {
				family_pay.setTag(familyItem);
			}
        }
        bg.loadForTheme(null, ThemeManager.sImageFetcher, theme, (bgItem == null? null : bgItem.bg));

        if (arrowItem != null && arrowItem.icon != null) {
			// Cleared before styling so the decorative arrow is not treated as a focusable button.
			arrowItem.focusable = false;
			ThemeWidgetBuilder.setBgStyle(arrow, theme, arrowItem, 0, 0);
			arrow.setImageDrawable(theme.syncGetImgOrGradient(arrowItem.icon));
		}

		pkgList = PaymentManager.sMe.respPackages.list;

        // Matched as a string, so defaultId "12" selects the package whose package_id is 12; with
        // no match or no default, the first package is used.
        String pkgId = PaymentManager.sMe.defaultId;
        if (!TextUtils.isEmpty(pkgId)) {
            for (ResponsePackageidList.ProductPackage pp: pkgList) {
                if (pkgId.equals("" + pp.package_id)) {
                    pkg = pp;
                    break;
                }
            }
        }

        Log.d(TAG, "default pkgId = " + pkgId + ", pkg=" + pkg);

        if (pkg == null) {
            pkg = pkgList.get(0);
        }

		// userState 1 hides the pager and its divider and lists prices from every package;
		// otherwise the pager lists packages and only the selected package's prices are shown.
		if (userState == 1) {
		    pkgPager.setVisibility(View.GONE);
		    line.setVisibility(View.GONE);

		    showPkgPrice(pkg);
        } else {
            pkgPager.setAdapter(new PkgAdapter(pkgList));
            showPackage(pkg, true);
        }
	}

	/**
	 * Clears the reference in every case, so repeated calls do nothing after the first.
	 */
	private void dismissDlg() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissDlg();
        // Resets the shared payment state held by the PaymentManager singleton when this screen
        // goes away.
        PaymentManager.sMe.payState = 0;
	}


	/**
	 * Uses only the first price of each package that has prices, and sets price.item so
	 * expandPrice can switch pkg to that row's package. addPrice caps the list at three rows. If
	 * the chosen package has no prices, no row is expanded.
	 */
	private void showPkgPrice(ResponsePackageidList.ProductPackage pkg) {
		priceLayout.setGravity(Gravity.BOTTOM);
		priceLayout.removeAllViews();
		priceListOffset = 0;
        Price active = null;
		for (ResponsePackageidList.ProductPackage pp: pkgList) {
		    if (pp.price == null || pp.price.size() <= 0) continue;
            Price price = pp.price.get(0);
            price.item = pp;
            addPrice(priceLayout, price);
            if (pp == pkg) {
                active = price;
            }
		}

		if (active != null) {
		    expandPrice(active, true);
        }

		priceLayout.requestFocus();
	}


	/**
	 * If pkg.price is non-empty, its first price is expanded right away.
	 */
	private void showPackage(ResponsePackageidList.ProductPackage pkg, boolean reqFocus) {
		// Field updated first because showPkgLinks, expandPrice and createOrder all read it.
		this.pkg = pkg;
		priceLayout.removeAllViews();
		priceListOffset = 0;
		if (pkg.price != null && pkg.price.size() > 0) {
			for (ResponsePackageidList.Price price: pkg.price) {
				addPrice(priceLayout, price);
			}
			// Expands the first price without forcing focus; if that Price object is already
			// currentPrice, expandPrice returns at once.
			expandPrice(pkg.price.get(0), false);
		}
		showPkgLinks(pkg);

		if (reqFocus) {
			priceLayout.requestFocus();
		}
	}


	/**
	 * Rebuilds the link row from the package's instructions. Those with userStatus 0 apply to
	 * everyone, and others only when userStatus equals userState. "familyPay" retags the family
	 * button, "newUserDef" fills the hint, and any other key becomes a focusable marquee link.
	 */
	public void showPkgLinks(ResponsePackageidList.ProductPackage pkg) {
		linkLayout.removeAllViews();
		newUserHint.setVisibility(View.GONE);
		// Reset before the loop so a familyPay instruction from a previously shown package does
		// not stay on the button.
		family_pay.setTag(familyItem != null && !TextUtils.isEmpty(familyItem.intent) ? familyItem : null);
		LinearLayout.LayoutParams lp = null;
		for (ResponsePackageidList.Instruction ins: pkg.getInstructions()) {
		    if (ins.userStatus != 0 && ins.userStatus != userState) {
		        continue;
            }
		    if ("familyPay".equalsIgnoreCase(ins.key)) {
		        family_pay.setTag(ins);
            } else if ("newUserDef".equalsIgnoreCase(ins.key)) {
                newUserHint.setText(ins.name);
                newUserHint.setVisibility(View.VISIBLE);
            } else {
                TextView tv = new TextView(getActivity());
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv.setMarqueeRepeatLimit(-1);
                tv.setGravity(Gravity.CENTER);
                tv.setFocusable(true);
            	ThemeWidgetBuilder.setDefaultTextStyle(theme, tv, theme.textDp24);
                ThemeWidgetBuilder.setTextOnlyStyle(tv, theme, linkItem, SysUtils.dp2px(8));
                tv.setOnClickListener(this);
                tv.setText(ins.name);
                tv.setTag(ins);
                lp = new LinearLayout.LayoutParams(0, -1);
                lp.rightMargin = SysUtils.dp2px(2);
                // Width is shared by name length plus 4: names of 2 and 6 characters get weights 6
                // and 10, so they split the row 6:10.
                lp.weight = ins.name.length() + 4;
                linkLayout.addView(tv, lp);
            }
		}
		// lp points at the last link added, so only that one loses its right gap and sits flush
		// with the row end.
		if (lp != null) {
			lp.rightMargin = 0;
		}
	}



	/**
	 * Passes three drawables in order to ResUtils.getDrawableList: a left-to-right gradient with
	 * square corners, then white at alpha colorSelected, then white at alpha colorNormal; which
	 * view state each maps to is set by getDrawableList.
	 */
	StateListDrawable bgDrawable(int[] colors, float colorSelected, float colorNormal) {
		return ResUtils.getDrawableList(
				StaticResources.buildRoundRect(colors, GradientDrawable.Orientation.LEFT_RIGHT, 0),
				new ColorDrawable(ResUtils.tintAlpha(colorSelected, -1)),
				new ColorDrawable(ResUtils.tintAlpha(colorNormal, -1))
		);
	}

	/**
	 * Builds one focusable row with a 240-wide left column (price and struck-through original
	 * price) and a right column (name and description). dupParentState lets child colors follow
	 * the row's focus and selection. Rows are 118dp tall, with a 2dp gap above every row but the
	 * first.
	 */
	private void addPrice(LinearLayout priceLayout, Price price) {
		// Returns once three rows exist, so any further prices are never shown.
		if (priceLayout.getChildCount() > 2) {
			return;
		}

		Context ctx = getActivity();
		LayoutBuilder lb = new LayoutBuilder(ctx, BaseMediaLayout.class)
				.focusable(true);
		BaseMediaLayout line = lb.getView();
		line.setRadius(SysUtils.dp2px(8));

		lb = lb.add(LinearLayout.class, false)
				.orientation(LinearLayout.VERTICAL)
				.layout(240, -1)
				.id(idLeft)
				.bg(bgDrawable(new int[]{0xFFFFDCC0, 0xFFFFC3A3}, 0.24f, 0.12f))
				.gravity(Gravity.CENTER)
				.dupParentState(true)
				.attach();
		TextView priceText = lb.addText(TextView.class, false).size(52f)
				.color(ResUtils.getColorList("#513338", "#FFDCC0"))
				.layout(-2, -2)
				.id(idPrice)
				.dupParentState(true)
				.attach()
				.getView();
		ThemeWidgetBuilder.setTextStyle(theme, priceItem, priceText);
		priceText.getPaint().setFakeBoldText(true);

		TextView oldPriceText = lb.addText(TextView.class, false).size(24f)
				.color(ResUtils.getColorList(0xFF513338, 0x80FFDCC0))
				.layout(-2, -2)
				.id(idOrgPrice)
				.dupParentState(true)
				.attach()
				.visibility(View.GONE)
				.getView();
		ThemeWidgetBuilder.setTextStyle(theme, priceItem, oldPriceText);
		oldPriceText.getPaint().setStrikeThruText(true);

		lb = lb.parent().add(LinearLayout.class, false)
				.orientation(LinearLayout.VERTICAL)
				.dupParentState(true)
				.id(idRight)
				.attach()
				.bg(bgDrawable(new int[]{0xFFFFDCC0, 0xFFFFC3A3}, 0.20f, 0.10f))
				.padding(40, 0, 40, 0)
				.gravity(Gravity.CENTER_VERTICAL)
				.layout(-1, -1)
				.margin(240, 0, 0, 0)
		;
		TextView nameText = lb.addText(TextView.class, false).size(32f)
				.color(ResUtils.getColorList(0xFF513338, 0xFFFFDCC0))
				.layout(-2, -2)
				.id(idName)
				.dupParentState(true)
				.attach()
				.getView();
		ThemeWidgetBuilder.setTextStyle(theme, priceItem, nameText);
		nameText.getPaint().setFakeBoldText(true);

		TextView descText = lb.addText(TextView.class, false).size(24f)
				.color(ResUtils.getColorList(0xFF513338, 0xFFFFDCC0))
				.layout(-2, -2)
				.id(idDesc)
				.dupParentState(true)
				.padding(0, 20, 0, 0)
				.visibility(View.GONE)
				.attach()
				.getView();
		ThemeWidgetBuilder.setTextStyle(theme, priceItem, descText);
		descText.getPaint().setFakeBoldText(true);


		// Corner tag overlay added to the row itself; bindPrice clears it.
		lb.root().add(CornerImgTextView.class).layout(-2, -2).id(idTag);



		// The row itself takes focus, clicks and keys; focus expands it through onFocusChange, and
		// onClick recognises it by its Price tag.
		line.setOnFocusChangeListener(this);
		line.addStatesFromChildren();
        line.setOnKeyListener(this);
        line.setOnClickListener(this);
		line.setFocusable(true);
		bindPrice(price, line);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, SysUtils.dp2px(118));
		if (priceLayout.getChildCount() > 0) {
			lp.topMargin = SysUtils.dp2px(2);
		}
		priceLayout.addView(line, lp);
	}


    private void bindPrice(Price price, View line) {
    	// The Price tag is how onFocusChange, onClick and expandPrice map a row back to its price,
    	// by object identity.
    	line.setTag(price);
        TextView tv = line.findViewById(idPrice);
        formatPrice(tv, price.amount);
        tv = line.findViewById(idOrgPrice);
        formatPrice(tv, price.reference_amount);

        tv = line.findViewById(idName);
        tv.setText(price.price_name);

        tv = line.findViewById(idDesc);
        tv.setText(price.desc);
        CornerImgTextView ctv = line.findViewById(idTag);
        ctv.clearAll();
    }

    /**
     * Maps 1 to "rt", 2 to "lb", 3 to "rb"; 0 and every other value fall back to "lt".
     */
    public static String toTagName(int tag) {
	    switch (tag) {
            case 1:
                return "rt";
            case 2:
                return "lb";
            case 3:
                return "rb";
            default:
                return "lt";
        }
    }


    private void formatPrice(TextView tv, int price) {
        // Prefixes the full-width currency sign U+FFE5 in a smaller font before the amount
        // formatted by PayUtils.
        StringConfig.setHtmlText(tv, "<font size='24'>\uFFE5</font>" + PayUtils.formatPrice(price));
    }

    @Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only price rows carry a Price tag; pager pages are handled by PkgAdapter's own listener.
		if (hasFocus && v.getTag() instanceof Price) {
			expandPrice((Price) v.getTag(), false);
		}
	}


	private void expandPrice(Price price, boolean reqFocus) {
		// Repeated focus on the same price does nothing, so an order is not created or re-polled
		// each time focus returns.
		if (currentPrice == price) {
			return;
		}
		mUiHandler.removeMessages(MSG_CHECK_ORDER_STATUS);
		currentPrice = price;

        // In userState 1 each row belongs to a different package, so links and pkg follow the
        // focused row.
        if (userState == 1) {
            showPkgLinks(pkg = price.item);
        }
		for (int i = 0; i < priceLayout.getChildCount(); ++i) {
			final View v = priceLayout.getChildAt(i);
			boolean active = v.getTag() == price;
			// The active row grows to 180dp and shows its original price and description; the
			// others shrink back to 118dp.
			int height = SysUtils.dp2px(active ? 180 : 118);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			if (lp.height != height) {
				lp.height = height;
			}

			v.findViewById(idOrgPrice).setVisibility(active? View.VISIBLE : View.GONE);
			v.findViewById(idDesc).setVisibility(active? View.VISIBLE : View.GONE);
			v.refreshDrawableState();
			v.setSelected(active);

			if (reqFocus && active && !v.hasFocus()) {
				v.requestFocus();
			}

			if (active && arrowItem != null) {
				// Posted so the arrow is placed after layout has applied the new row heights,
				// using the row's top in the window.
				arrow.post(new Runnable() {
					@Override
					public void run() {
						arrow.setVisibility(View.VISIBLE);
						arrow.setTranslationY(ScreenUtils.getTopInWindow(v));
						Log.d(TAG, "show arrow " + arrow + ", arrow.y=" + arrow.getTranslationY());
					}
				});
			}
		}

        StringConfig.setHtmlText(scan_price, "<font size='24'>\uFFE5</font>" + PayUtils.formatPrice(price.amount));


		// A cached order counts only if its fees still equal the price amount; otherwise a new
		// order is created.
		Order order = orderMap.get(price.price_id);
		order = validateOrder(order, price);

		// With no usable order both panels are hidden while the order request runs; without a
		// phone number the phone hint is shown instead.
		if (order == null) {
		    if (!TextUtils.isEmpty(phoneNumber)) {
                phoneHintLayout.setVisibility(View.GONE);
                qrLayout.setVisibility(View.GONE);
                createOrder(price);
            } else {
		        showPhoneInputHint();
            }
		} else {
			showOrder(order);
		}
	}


	/**
	 * createOrder stores fees as String.valueOf(price.amount), so an amount of 1990 matches fees
	 * "1990" and returns the order; a null order or any other value gives null.
	 */
	private Order validateOrder(Order order, Price price) {
		if (order != null) {
			Log.d(TAG, "validateOrder fees = " + order.fees + ", amount=" + price.amount);
			if (price.amount == Integer.parseInt(order.fees)) {
				return order;
			}
		}
		return null;
	}

	/**
	 * Set only when the phone lookup answers; after that, showPhoneInputHint only shows the hint
	 * and does not ask again.
	 */
	boolean phoneNumberRequested = false;

	private void showPhoneInputHint() {
        phoneHintLayout.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.GONE);

        if (phoneNumberRequested) {
        	return;
		}

		// On a non-empty answer the order is created for whichever price is current when the
		// answer arrives, not the one that triggered the request.
		PaymentManager.sMe.getPhoneNumber(new CallbackT<String>() {
			@Override
			public int onCallback(int userData, String phone) {
				phoneNumberRequested = true;
				if (!TextUtils.isEmpty(phone)) {
					phoneNumber = phone;
					if (currentPrice != null) {
						createOrder(currentPrice);
					}
				}
				return 0;
			}
		});
	}


	@Override
	protected void handleUiMsg(Message msg) {
		// Only the status-poll message is handled; any other code is ignored.
		switch (msg.what) {
			case MSG_CHECK_ORDER_STATUS: {
				checkOrderStatus();
				break;
			}
		}
	}

	/**
	 * Async responses may arrive after the fragment has left its activity, so a null host is
	 * skipped.
	 */
	private void finish() {
		Activity host = getActivity();
		if (host != null) {
			host.finish();
		}
	}

	/**
	 * Polls the order cached for the current price; with no cached order it returns without
	 * re-arming, which ends the poll. Configures the shared ServiceHelper each time because
	 * createOrder sets it the same way. A failed call shows a message and also stops polling.
	 */
	private void checkOrderStatus() {
		final String price_id = currentPrice.price_id;
		final Order order = orderMap.get(price_id);
		if (order == null) {
			return;
		}
		OrderOperation req = new OrderOperation();
		req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
		req.order_id = order.order_id;
		req.pay_id = order.init_pay_id;

		ServiceHelper sHelper = PaymentManager.sMe.sHelper;
		sHelper.setRootUrl(CloudApi.apiOrder());
		sHelper.setContentType("application/json; charset=UTF-8");
		sHelper.setHeaders(CloudApi.getHeaders(true));
		sHelper.callServiceAsync(getActivity(), req, RespOrder.class, new ServiceHelper.ResponseHandlerT<RespOrder>() {
			@Override
			public void onResponse(boolean ok, RespOrder detail) {
				if (detail == null || detail.result == null || detail.code != 0) {
					Messager.show("查询订单状态失败, " + (detail == null? "服务访问异常" : detail.msg), 3000);
					return;
				}

				Log.d(TAG, "checkOrderStatus pay_status = " + detail.result.pay_status);

				// Copied into the cached order so the shared map holds the latest status.
				order.pay_status = detail.result.pay_status;
				order.order_status = detail.result.order_status;

				// pay_status 1 means paid and 2 means failed: both drop the cached order and close
				// the activity. Any other or empty status re-polls after 5000 ms.
				if (!TextUtils.isEmpty(detail.result.pay_status)) {
					switch (Integer.parseInt(detail.result.pay_status)) {
						case 1: {
							Messager.show("支付成功", 3000);
							orderMap.remove(price_id);
							finish();
							return;
						}
						case 2: {
						    orderMap.remove(price_id);
							Messager.show("支付失败 " + detail.result.order_status + " - " + detail.result.pay_status, 3000);
                            finish();
                            return;
						}
						default:
							break;
					}
				}

				mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_ORDER_STATUS, 5000);

			}
		});
	}

	private void showOrder(Order order) {
        phoneHintLayout.setVisibility(View.GONE);
        qrLayout.setVisibility(View.VISIBLE);

        // Recomputed here because showOrder can also run from a createOrder response.
        StringConfig.setHtmlText(scan_price, "<font size='24'>\uFFE5</font>" + PayUtils.formatPrice(currentPrice.amount));

		// qr_url is preferred and loaded as an image; otherwise qr_code is encoded into a
		// 400-pixel bitmap. On an encoding error the old image stays.
		if (!TextUtils.isEmpty(order.qr_url)) {
			ThemeManager.sImageFetcher.loadImage(order.qr_url, qrImg);
		} else if (!TextUtils.isEmpty(order.qr_code)) {
			try {
				QRCodeEncoder encoder = new QRCodeEncoder(order.qr_code, 400);
				Bitmap bmp = encoder.encodeAsBitmap();
				qrImg.setImageBitmap(bmp);
        	} catch (WriterException e) {
				Log.w(TAG, e);
        	}
        }
		// poll the payment status until it succeeds or fails
		mUiHandler.sendEmptyMessageDelayed(MSG_CHECK_ORDER_STATUS, 5000);
    }


	/**
	 * Builds and sends an order for one price. balance_amount comes from the optional JSON in
	 * price.extend, with optInt giving 0 when the key is absent or unparsable. Product fields come
	 * from the pkg field, and total_fee is the price amount.
	 */
	private void createOrder(final Price price) {
	    int balance = 0;
	    if (!TextUtils.isEmpty(price.extend)) {
            try {
                JSONObject json = new JSONObject(price.extend);
                balance = json.optInt("balance_amount");
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse " + price.extend, e);
            }
        }

        Log.d(TAG, "createOrder balance = " + balance + ", extend = " + price.extend);
		final OrderRequest req = new OrderRequest();
		req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
		// A zero balance sends paytype 3; any non-zero balance sends 1.
		req.paytype = balance == 0? 3 : 1;
		req.user = new UserInfo();
		req.user.tv_id = SysUtils.getDeviceId();
		req.user.phone = phoneNumber;
		req.user.device_sn = SysUtils.getSysSpProp("ipanel.auth.oid");
		req.user.smart_card = SysUtils.getSysSpProp("ipanel.auth.caid");
		req.user.user_id = "" + HomedDataManager.getUserId();
		req.user.service_open = SysUtils.getSysSpProp("operator.service_open");

		if (StbApp.isLogin()) {
			req.user.customer_id = StbApp.currentLogin.user_name;
		}

		// Any super user in the home's user list replaces the login name as customer_id; if
		// several exist, the last one wins.
		if (StbApp.sHome != null && StbApp.sHome.user_list != null) {
			for (User user: StbApp.sHome.user_list) {
				if (user.is_super_user == 1) {
					req.user.customer_id = user.user_name;
				}
			}
		}


		req.user.operator_id = CloudApi.getOperatorUUID(1);

		req.address = new AddressInfo();
		req.address.user_phone = phoneNumber;
		req.address.region_id = SysUtils.getSysSpProp("user.area");

		req.products = new ArrayList<>();
		ProductInfo productInfo = new ProductInfo();
		productInfo.product_type = "package";
		productInfo.product_id = "" + pkg.package_code;
		productInfo.product_name = pkg.name;
		productInfo.price = PayUtils.toPriceInfo(price, balance);

		productInfo._package = new ProductInfo.PackageInfo();
		productInfo._package.counts = price.usable_duration.value;
		productInfo._package.unit = price.usable_duration.unit;
		productInfo.extend = new ProductExtInfo(pkg, price.price_id);
		productInfo.counts = 1;
		req.products.add(productInfo);

		req.total_fee = price.amount;

		ServiceHelper sHelper = PaymentManager.sMe.sHelper;
		sHelper.setRootUrl(CloudApi.apiOrder());
		sHelper.setContentType("application/json; charset=UTF-8");
		sHelper.setHeaders(CloudApi.getHeaders(true));
		sHelper.callServiceAsync(getActivity(), req, RespOrder.class, new ServiceHelper.ResponseHandlerT<RespOrder>() {
			@Override
			public void onResponse(boolean ok, RespOrder detail) {
				if (detail == null || detail.result == null || detail.code != 0) {
					Messager.show("创建订单失败, " + (detail == null? "服务访问异常" : detail.msg), 3000);
					return;
				}
                // Fees are overwritten with the requested amount so validateOrder accepts this
                // order later.
                detail.result.fees = String.valueOf(price.amount);
				orderMap.put(price.price_id, detail.result);
				// The order is cached in every case, but shown only if the user is still on the
				// same price.
				if (currentPrice == price) {
					showOrder(detail.result);
				}
			}
		});
	}


	private void showError(String message) {
		// Shows the message for 3000 ms through Messager.
		Messager.show(message, 3000);
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false so keys keep their default handling such as focus moves and clicks.
        return false;
    }

    @Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// A price row click acts only when the manager requires a phone or address choice. A
		// non-empty selection becomes phoneNumber and creates a new order for the clicked price
		// (callback returns 0); an empty one returns -1 and nothing is created.
		if (tag instanceof Price) {

		    if (PaymentManager.sMe.requireSelectPhoneOrAddress()) {
		        dismissDlg();
				PaymentManager.sMe.selectPhoneAndAddress((type, result) -> {
					if (TextUtils.isEmpty(result)) {
						return -1;
					}
					phoneNumber = result;
					createOrder((Price) tag);
					return 0;
				});
            }
		} else if (tag instanceof Instruction) {
			// Opens the news entry with the instruction's newsId; NEW_TASK is added to the intent
			// before it starts.
			Instruction ins = (Instruction) tag;
			if (!TextUtils.isEmpty(ins.newsId)) {
				Intent intent = EntryRouter.getThemeHostedEntryEx("news");
				intent.putExtra("news_id", ins.newsId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			}
		} else if (tag instanceof ButtonItem) {
		    ButtonItem item = (ButtonItem) tag;
		    // The configured intent string is parsed as a URI and launched; any exception is
		    // logged and the click is ignored.
		    if (!TextUtils.isEmpty(item.intent)) {
		        try {
		            IntentUtils.runIntentUri(getActivity(), Uri.parse(item.intent));
                } catch (Exception e) {
		            Log.w(TAG, "failed to start " + item.intent, e);
                }
            }
        }
	}


	/**
	 * Pager of package tabs used when userState is not 1; focusing a page switches the shown
	 * package.
	 */
	class PkgAdapter extends ArrayPagerAdapter<ResponsePackageidList.ProductPackage> implements View.OnFocusChangeListener {

		public PkgAdapter(List<ResponsePackageidList.ProductPackage> items) {
			setItems(items);
		}

		@Override
		public void bindData(View convertView, int position) {
			ResponsePackageidList.ProductPackage data = getItem(position);
			TextView tv = convertView.findViewById(idName);
			tv.setText(data.name);
			// Selected state follows identity with the outer pkg, so only the chosen package's
			// page is highlighted.
			tv.setSelected(data == pkg);
			tv = convertView.findViewById(idInfo);
			tv.setText(data.desc);
			tv.setSelected(data == pkg);

			convertView.setSelected(data == pkg);
			convertView.setTag(data);
			convertView.setOnFocusChangeListener(this);
		}

		/**
		 * Scoped to page views; idName here (100) hides the outer class's idName (202) inside this
		 * adapter.
		 */
		int idName = 100;
		int idInfo = 101;


		@Override
		public View createView(ViewGroup container, int position) {

			float dp8 = SysUtils.dp2px(8f);
			int bgc = ResUtils.tintAlpha(.1f, -1);
			// In GradientDrawable corner order the first four values are the top-left and
			// top-right corners, so only the top of each tab is rounded.
			float[] radii = new float[] {dp8, dp8, dp8, dp8, 0, 0, 0, 0};
			Drawable bg = ResUtils.getDrawableList(
					StaticResources.buildRoundRect(new int[]{0xFFFFDCC0, 0xFFFFC3A3}, GradientDrawable.Orientation.LEFT_RIGHT, radii),
					StaticResources.buildRoundRect(new int[] {bgc, bgc}, GradientDrawable.Orientation.LEFT_RIGHT, radii)
			);
			LayoutBuilder lb = new LayoutBuilder(container.getContext(), LinearLayout.class)
					.touchFocusable(true)
					.bg(bg)
					.padding(30, 10, 10, 0)
					.orientation(LinearLayout.VERTICAL);

			int normalColor = ResUtils.tintAlpha(.7f, -1);
			lb.addText(TextView.class, false)
					.color(ResUtils.getColorList(0xFF513338, 0xFFFFDCC0, normalColor))
					.size(28f)
					.singleLine(true)
					.ellipse(TextUtils.TruncateAt.MARQUEE, -1)
					.layout(-2, -2)
					.dupParentState(true)
					.id(idName)
					.attach();

			lb.addText(TextView.class, false)
					.color(ResUtils.getColorList(0xFF513338, 0xFFFFDCC0, normalColor))
					.size(16f)
					.singleLine(true)
					.ellipse(TextUtils.TruncateAt.MARQUEE, -1)
					.layout(-2, -2)
					.dupParentState(true)
					.id(idInfo)
					.margin(0, 0, 4, 0)
					.attach();

			return lb.root().getView();
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes 134/640, about 0.21, of the pager width, so about 4.8 tabs fit
			// before page margins.
			return 134f/640f;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ResponsePackageidList.ProductPackage data = (ResponsePackageidList.ProductPackage) v.getTag();
			// Switching to another package rebuilds rows and links without taking focus from the
			// pager, then rebinds all pages so their selection reflects the new pkg.
			if (hasFocus && pkg != data) {
				showPackage(data, false);
				pkgPager.rebindDataSet();
			}
		}
	}

}
