/*
 * Shows an image ad that fills a details-page line. The constructor builds a focusable, clickable
 * view stretched to the line. showProgramList loads the ad named by the entry's data: from an ad
 * url when sImageAdType is 1 and a user is logged in, and through mOpApp.applyCustomAd otherwise.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

/**
 * A details-page line showing the image ad whose id is the entry's data.
 */
public class MenuLineImgAd extends BaseMenuLine {
    public ImgAdView2 imgAdView;

    public MenuLineImgAd(Context context) {
        super(context, 0);
        imgAdView = new ImgAdView2(context);
        imgAdView.setScaleType(ImageView.ScaleType.FIT_XY);
        imgAdView.setFocusable(true);
        imgAdView.setClickable(true);
        addView(imgAdView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void showProgramList() {
        // The cast needs the entry's data to be a String; null or empty data leaves the view
        // blank.
        String adId = (String) menuLineEntry.data;
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        if (BusinessConfig.sImageAdType == 1) {
            if (StbApp.isLogin()) {
                imgAdView.setAdUri(HomedDataManager.getAdUri2(adId, null).toString());
            }
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(imgAdView, adId, null);
        }
    }
}
