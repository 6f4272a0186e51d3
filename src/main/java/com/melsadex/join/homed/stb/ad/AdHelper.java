/*
 * Builds a small rounded label inside holder and ties its visibility to the ad view by wrapping
 * the ad's two listeners. The shown listener makes the holder visible, the default listener hides
 * it, and each wrapper then calls the listener it replaced. The holder starts hidden, so the label
 * appears only after an ad has actually shown.
 */
package com.melsadex.join.homed.stb.ad;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * Ads on the player's pages.
 */
public class AdHelper {

    /**
     * Shows the "ad" hint (the theme's text "pf_ad_hint") in holder while ad shows an ad, and hides
     * it when there is none. The ad's own listeners are still told.
     */
    public static void setupPfAdHint(ThemeManager.Theme theme, ImgAdView2 ad, final FrameLayout holder) {
        // Earlier children are removed first, so repeated calls on the same holder leave a single
        // label.
        holder.removeAllViews();
        TextView hint = new TextView(holder.getContext());
        hint.setText(StringConfig.getExtString("pf_ad_hint", "广告"));
        hint.setTextColor(theme != null ? theme.primaryTextColor : Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, StbApp.dp2px(18));
        int pad = StbApp.dp2px(6);
        hint.setPadding(pad * 2, pad, pad * 2, pad);
        // 0x80000000 is black at half alpha, drawn with 4dp corners.
        hint.setBackgroundDrawable(StaticResources.buildRoundRect(0x80000000, StbApp.dp2px(4)));
        holder.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.setVisibility(android.view.View.GONE);
        // The current listener is captured before it is replaced, so listeners set earlier still
        // run after the holder is updated.
        final ImgAdView2.OnAdShowedListener showed = ad.adShowedListener;
        ad.adShowedListener = (uri, item) -> {
            holder.setVisibility(android.view.View.VISIBLE);
            if (showed != null) showed.onAdShowed(uri, item);
        };
        final ImgAdView2.OnAdShowDefaultListener none = ad.adShowDefaultListener;
        ad.adShowDefaultListener = uri -> {
            holder.setVisibility(android.view.View.GONE);
            if (none != null) none.onAdShowedDefault(uri);
        };
    }
}
