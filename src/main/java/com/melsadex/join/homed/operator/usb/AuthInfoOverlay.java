package com.melsadex.join.homed.operator.usb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.google.zxing.WriterException;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

public class AuthInfoOverlay extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		ThemeManager.Theme theme = ThemeManager.mainTheme;

		// 0xCC000000 is translucent black, dimming whatever lies behind the dialog.
		LayoutBuilder wrap = new LayoutBuilder(ctx, FrameLayout.class).bg(new ColorDrawable(0xCC000000));

		// In layout(), -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
		LayoutBuilder builder = wrap.add(BaseMediaLayout.class).bg(new ColorDrawable(0xFF282834)).layout(-2, -2).layoutGravity(Gravity.CENTER);
		BaseMediaLayout bml = (BaseMediaLayout) builder.getView();
		bml.setRadius(SysUtils.dp2px(8));

		// Dialog width is configurable through "auth_info.width", default 908.
		LayoutBuilder lb = builder.add(LinearLayout.class).layout(BusinessConfig.getExtIntOption("auth_info.width", 908), -2).orientation(LinearLayout.VERTICAL);
		// Full-width strip of height 2 drawn with the primary focus drawable along the dialog's
		// top.
		lb.add(View.class).layout(-1, 2).bg(theme.getPrimaryFocusDrawable(0.0f));
		lb.addText(TextView.class).color(theme.primaryTextColor).size(theme.textDp32).text(StringConfig.sAccountActivateHint).margin(32, 32, 20, 0).layout(-2, -2);
		// Horizontal row (LinearLayout default): a weighted card column on the left, the QR column
		// added beside it later.
		lb = lb.add(LinearLayout.class).layout(-1, -2).margin(32, 32, 24, 0);
		lb = lb.add(LinearLayout.class).layout(0, -2).orientation(LinearLayout.VERTICAL).weight(1.0f);

		String prefix = "auth_info_";
		// Defaults give a single key and a single label.
		String keys = BusinessConfig.getExtOption(prefix + "keys", "ipanel.auth.oid");
		Log.d("AuthInfoOverlay", "keys = " + keys);
		String labels = BusinessConfig.getExtOption(prefix + "labels", "运营商授权号");
		Log.d("AuthInfoOverlay", "labels = " + labels);

		List<String> vals = new ArrayList<>();
		// When either option is empty or the counts differ, no cards are built and vals stays
		// empty. The default "oid=%s" template then throws MissingFormatArgumentException, which
		// is caught below, so the QR is also omitted.
		if (!TextUtils.isEmpty(keys) && !TextUtils.isEmpty(labels)) {
			// The pipe is escaped because split takes a regex, e.g. "a|b" gives ["a","b"].
			String[] ka = keys.split("\\|");
			String[] la = labels.split("\\|");
			if (ka.length == la.length) {
				// Looked up once and reused; focusable is cleared so value texts do not take
				// focus.
				ThemeManager.ButtonItem item = ThemeManager.getButton("auth_info.text");
				for (int i = 0; i < ka.length; i++) {
					String key = ka[i];
					Log.d("AuthInfoOverlay", "key = " + key);
					String val;
					if (key != null && key.startsWith("func://")) {
						val = (String) LocalIntentUtils.evalFunc(ctx, Uri.parse(key), ctx);
						Log.d("AuthInfoOverlay", "val = " + val);
					} else {
						val = KVStore.defaultStore().getAppKV(key);
					}
					// vals keeps key order and may hold null, which String.format prints as "null"
					// in the QR text.
					vals.add(val);
					Log.d("AuthInfoOverlay", "vals  = " + vals);
					// Each card after the first gets a spacing margin of 20; the first gets 0.
					LayoutBuilder llb = lb.add(LinearLayout.class).layout(-1, -2).gravity(Gravity.CENTER_HORIZONTAL).padding(10).bg(StaticResources.buildRoundRect(theme.commonItemBgColor, SysUtils.dp2px(8))).orientation(LinearLayout.VERTICAL).margin(0, 0, i == 0 ? 0 : 20, 0);
					LayoutBuilder tb = llb.addText(TextView.class).color(theme.primaryTextColor).size(46.0f).text(format(val)).layout(-1, -2).padding(30, 4, 30, 4);
					if (item != null) {
						item.focusable = false;
						ThemeWidgetBuilder.setPadding((View) tb.getView(), item);
						ThemeWidgetBuilder.setTextStyle(theme, item, (TextView) tb.getView());
					}
					// Label under the value, drawn at 70% of the primary text alpha.
					llb.addText(TextView.class).color(ResUtils.tintAlpha(0.7f, theme.primaryTextColor)).size(theme.textDp24).text(la[i]).layout(-2, -2);
				}
			}
		}

		// 二维码
		LayoutBuilder lb1 = lb.parent().add(LinearLayout.class).layout(260, -2).orientation(LinearLayout.VERTICAL).gravity(Gravity.CENTER_HORIZONTAL).margin(32, 0, 0, 0);

		// Template whose %s placeholders take the values in key order; empty falls back to
		// "oid=%s".
		String qrCode = BusinessConfig.getExtOption(prefix + "qr");
		if(TextUtils.isEmpty(qrCode)){
			qrCode = "oid=%s";
		}
		// On WriterException or a format/value mismatch the QR column is left without the image and its caption.
		try {
			String text = String.format(qrCode, vals.toArray());
			// Encoded at 300dp, then displayed in a 260x260 image with FIT_XY.
			Bitmap bitmap = new QRCodeEncoder(text, SysUtils.dp2px(300)).encodeAsBitmap();
			Drawable dr = new BitmapDrawable(ctx.getResources(), bitmap);
			// -1 as an ARGB int is opaque white, which with padding 4 gives the code a light
			// border.
			lb1.addImage(ImageView.class).drawable(dr).scaleType(ImageView.ScaleType.FIT_XY).bg(-1).padding(4).layout(260, 260);
			lb1.addText(TextView.class).text("扫码获取").size(theme.textDp28).color(ResUtils.tintAlpha(0.7f, theme.primaryTextColor)).margin(0, 0, 6, 0).layout(-2, -2);
		} catch (WriterException | IllegalFormatException e) {
			e.printStackTrace();
		}

		// 关闭
		lb1.parent().parent().addText(TextView.class).text("关闭").size(theme.textDp28).color(theme.getTextColorList(false)).gravity(Gravity.CENTER).layoutGravity(Gravity.CENTER_HORIZONTAL).click(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		}).focusable(true).bg(theme.getPrimaryFocusDrawable((float) SysUtils.dp2px(30))).layout(260, 60).margin(0, 0, 10, 10);

		return (View) wrap.getView();
	}

	/**
	 * Groups the value in blocks of four separated by spaces. E.g. "12345678901" becomes "1234
	 * 5678 901"; "12345678" becomes "1234 5678 " with a trailing space; strings shorter than four
	 * come back unchanged; null stays null.
	 */
	private CharSequence format(String val) {
		if (val == null) return null;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int j = 4;
		while (val.length() >= j) {
			sb.append(val, i, j);
			i += 4;
			j += 4;
			sb.append(" ");
		}
		// Appends the leftover one to three characters after the last full block.
		if (i < val.length()) {
			sb.append(val.substring(i));
		}
		return sb.toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Gives the root focus on resume so key input reaches the dialog, whose close button is
		// focusable.
		getView().requestFocus();
	}
}
