/*
 * Shows one themed button, centred horizontally, as a portal line. The button view is built on the
 * first setLineEntry and reused on later calls, which restyle it from the item and set its text.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.LineEntry;

public class ButtonItemLine extends BaseLine {
	protected ThemeManager.ButtonItem item;
	protected View btn;

	public ButtonItemLine(Context context, ThemeManager.ButtonItem item) {
		super(context);
		this.item = item;
	}
	
	@Override
	public void setLineEntry(LineEntry entry) {
		super.setLineEntry(entry);
		ThemeManager.Theme theme = getTheme();
		// The button is built only on the first bind, so repeated setLineEntry calls reuse one
		// view instead of adding another.
		if (btn == null) {
			btn = ThemeWidgetBuilder.buildButton(getContext(), theme, theme.textDp24);
			// -2 is WRAP_CONTENT for both width and height.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, - 2);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			addView(btn, lp);
		}
		ThemeWidgetBuilder.setButtonStyle(btn, theme, item, 0);
		
		TextView text = (TextView) btn.findViewById(R.id.name);
		if (item != null && item.text != null) {
			StringConfig.setHtmlText(text, item.text);
		}
		// An item with no bg shows the button with no background drawable at all.
		if (item != null && item.bg == null) {
			btn.setBackgroundDrawable(null);
		}
		// The button never takes key focus, so focus passes over this line.
		btn.setFocusable(false);
	}

}
