/*
 * After the base pager fill, if the entry data is a ButtonItem, adds one centered themed button
 * and restyles it on every call. The button's text is shown as HTML when present. Its background
 * is cleared when the item has none, and it is never focusable.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

/** (END)行背景样式 */

public class MenuLineEnd extends BaseMenuLine {
    protected View btn;
    protected ThemeManager.ButtonItem item;

    public MenuLineEnd(Context context, int layoutId) {
        super(context, layoutId);
    }


    @Override
    protected void showProgramList() {
        super.showProgramList();
        if (menuLineEntry.data instanceof ThemeManager.ButtonItem) {
            item = (ThemeManager.ButtonItem)menuLineEntry.data;
            final  ThemeManager.Theme theme = ThemeManager.mainTheme;
            // The button is created and added only once; later calls just restyle it with the new
            // item.
            if (btn == null) {
                btn = ThemeWidgetBuilder.buildButton(getContext(), theme, theme.textDp24);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                addView(btn, lp);
            }
            ThemeWidgetBuilder.setButtonStyle(btn, theme, item, 0);

            TextView text = (TextView)btn.findViewById(R.id.name);
            if (item != null && item.text != null) {
                StringConfig.setHtmlText(text, item.text);
                text.setVisibility(View.VISIBLE);
            }
            // A ButtonItem without a background removes the themed background, leaving only the
            // text.
            if (item != null && item.bg == null)
                btn.setBackgroundDrawable(null);

            // The button is made unfocusable, so key focus cannot land on it.
            btn.setFocusable(false);
        }
    }
}
